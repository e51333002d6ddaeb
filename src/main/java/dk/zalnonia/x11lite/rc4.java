/*
 * Implements the RC4 stream cipher with separate state for each direction. sesskey_rc4 must be
 * called first to schedule both keys. After that, encrypt_rc4 uses the client stream and
 * decrypt_rc4 the server stream; each changes the buffer in place and carries its stream position
 * across calls.
 */
package dk.zalnonia.x11lite;

public class rc4 {
	private final boolean DEBUG=false;
	private rc4_key keys_client;
	private rc4_key keys_server;
	
	public static class rc4_key {
		public byte [] state;
		public int x,y;
		
		public rc4_key() {
			state  = new byte[256];
			x=0;
			y=0;
		}		
	}
	public rc4() {
		keys_client=new rc4_key();
		keys_server=new rc4_key();
	}
	
	private void prepare_key(byte [] key_data,rc4_key ptr) {
		int i,index1,index2;
		byte []state;

		state=ptr.state;
		
		for (i=0;i<256;i++) {
			state[i]=(byte)i;
		}
		
		index1=0;
		index2=0;
		for (i=0;i<256;i++) {			
			byte temp;
			
			// Adding signed bytes and masking with 0xff gives the same sum mod 256 as unsigned
			// values would. The key repeats cyclically, so it must not be empty.
			index2=(key_data[index1]+state[i]+index2)&0xff;
			
			temp=state[index2];
			
			state[index2]=(byte)((state[i])&0xff);
			
			state[i]=(byte)(temp&0xff);
			
			index1++;
			if (index1>=key_data.length) index1=0;
		}		
	}
	
	public void sesskey_rc4(byte []cli,byte []ser) {		
		prepare_key(cli,keys_client);
		prepare_key(ser,keys_server);
	}

	/**
	 * Advances x and y and swaps their state entries, then returns the state byte at their sum mod
	 * 256 as the next keystream byte.
	 */
	private final int arcfour_byte(rc4_key ptr) {		
		int x,y;		
		byte temp_x,temp_y;

		x=ptr.x;
		
		
		x=(x+1)&0xff;
		
		
		
		temp_x=ptr.state[x];
		y=(ptr.y+ (temp_x )) & 0xff;
		
		
		temp_y=ptr.state[y];

		ptr.x=x;
		ptr.y=y;
		
		ptr.state[y]=(byte)(temp_x&0xff);
		ptr.state[x]=(byte)(temp_y&0xff);		
		
		
		return (ptr.state[(temp_x+temp_y) & 0xff]);
	}
	
	public void encrypt_rc4(byte []data,int offset,int len) {		
		int k;
		for (k=offset;k<offset+len;k++) {			
			data[k]=(byte)((data[k]^arcfour_byte(keys_client)) & 0xff);			
		}
	}
	
	public void decrypt_rc4(byte []data,int offset,int size) {
		int k;
		for (k=offset;k<offset+size;k++) {
			data[k]=(byte)((data[k]^arcfour_byte(keys_server)) & 0xff);
		}
	}
}

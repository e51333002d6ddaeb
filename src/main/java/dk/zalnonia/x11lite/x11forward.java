/*
 * Bridges one SSH X11 forwarding channel to a local X server. setmother records the owning ssh
 * object and the channel numbers, then connect_to_server allocates the buffers and starts a reader
 * thread that connects to localhost on the configured X11 port, or 6000 if that setting does not
 * parse. The thread reads X server output in chunks limited by the remote window minus 2000 and by
 * the channel's maximum packet size, and hands each chunk to the ssh object. Bytes coming from the
 * SSH side go the other way through send_to_x11_server_raw. Window sizes live in the outer object
 * and are set through the inner class's setters, so each read is sized by whatever the ssh code
 * last set.
 */
package dk.zalnonia.x11lite;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;

public class x11forward
{

    private static final boolean DEBUG=false;

    private static final int MAX_TCP_BUF=65535;// data buffer for incoming data
    private static final int MAX_SSH_LENGTH=65535;
    /**
     * Set by the reader loop whenever it skips a read because the remote window has 2000 bytes or
     * fewer left.
     */
    boolean wait_read;
    Timer mytimer;
    byte data_ing[];  // data buffer for incoming data
    byte data_ing_raw[];  // data buffer for incoming data
    int vtsize;       // data bufer size for incoming data buffer
    byte outg_data[]; // data out data buffer
    int outg_data_p; // data out data size
    boolean online_state;

	private ssh mother;
    InputStream iStream=null;
    OutputStream oStream=null;
    /**
     * remote_window_size starts at 0 and is re-read on every pass of the reader loop, so nothing
     * is read from the X server until a setter raises it above 2000.
     */
    int channel,remote_channel,my_window_size,remote_window_size;
    /**
     * Replaced by a new instance on each connect_to_server call; send_to_x11_server_raw writes
     * through it.
     */
    public MyServerSocketClass st=null;

    /**
     * The fields are assigned before connect_to_server starts the reader thread, so that thread
     * sees mother and the channel numbers from its first pass.
     */
    void setmother(ssh s,int chanel,int remote_chanel)
    {
		mother=s;
        channel=chanel;
        remote_channel=remote_chanel;
		connect_to_server();
    }

    void connect_to_server()
    {
        int xport=6000;
        // A missing or non-numeric port setting falls back to 6000 instead of failing the channel.
        try
        {
            xport=Integer.parseInt(myconfig.param_x11port);
        }
        catch(Exception e )
        {
            xport=6000;
        }
        online_state=false;
        outg_data_p=0;
        vtsize=0;
        data_ing  = new byte[MAX_SSH_LENGTH];
        outg_data= new byte[MAX_SSH_LENGTH];
        data_ing_raw = new byte[MAX_TCP_BUF];
        st=new MyServerSocketClass(this);
        st.Port=xport;
        st.RunSocket();
    }

    /**
     * Owns the socket and the reader thread; as an inner class it uses the outer object's buffers,
     * vtsize and window sizes directly.
     */
    class MyServerSocketClass implements Runnable
    {
        private static final boolean DEBUG=false;

        protected Socket sk = null;
        private InputStream ing_Stream=null;
        public OutputStream outg_Stream = null;

        public int traffic=0;

        public int Port = 6000;
        /**
         * Volatile because StopSocket clears it from another thread while run loops on it.
         */
        public volatile boolean running = false;
        private x11forward tn;
        public Thread mythead;

        public MyServerSocketClass(x11forward tn)
        {
            this.tn=tn;
            mythead=new Thread(this);
        }

        public void RunSocket()
        {
            mythead.start();
        }

        public void StopSocket()
        {
            // Clearing running ends the loop at its next check, and a blocked read returns within
            // the 5-second socket timeout so that check happens.
            running=false;
            try
            {
                mythead.interrupt();
            }
            catch(SecurityException e)
            {
            }
        }

        public void run()
        {
            InetAddress serverAddr;
            try
            {
                // If localhost cannot be resolved or the connection fails, the thread returns
                // without ever setting running, and no data flows on this channel.
                serverAddr = InetAddress.getByName("localhost");
            }
            catch (UnknownHostException e1)
            {
                return;
            }
            try
            {
                sk = new Socket(serverAddr, Port);
                sk.setKeepAlive(true);
                sk.setTcpNoDelay(true);
                ing_Stream = sk.getInputStream();
                outg_Stream = sk.getOutputStream();
            }
            catch (IOException e1)
            {
                return;
            }
            try
            {
                sk.setKeepAlive(true);
            }
            catch (IOException e)
            {
            }
            running =true;
            while (running)
            {
                try
                {
                    // The timeout makes a blocked read throw SocketTimeoutException, which is
                    // ignored so the loop re-checks running and the socket state.
                    sk.setSoTimeout(5*1000);
                    if (sk.isClosed() || !sk.isConnected()) running=false;
                    if (sk.isInputShutdown() || sk.isOutputShutdown()) running=false;
                    if (!running) continue;
                    // wait until the remote side has enough window space
                    if(remote_window_size<=2000)
                    {
                        wait_read=true;
                        continue;
                    }
                    // Example: a remote window of 10000 caps the read at 8000, while a window of
                    // 100000 keeps 65535 and a maximum packet size of 32768 then lowers it to
                    // 32768.
                    int readsize=MAX_TCP_BUF;
                    if((remote_window_size-2000)<MAX_TCP_BUF)readsize=(remote_window_size-2000);
                    // no packet above the largest the host accepts on this channel
                    if(mother!=null&&mother.max_packet_size_tunnel>0)readsize=Math.min(readsize,mother.max_packet_size_tunnel);
                    int len = ing_Stream.read(data_ing_raw, 0, readsize);
                    if(len>0)this.traffic+=len;
                    if (len<0)break;
                    // Bytes beyond data_ing's 65535-byte capacity are logged and dropped.
                    for(int xx=0;xx<len;xx++)
                    {
                        byte b=data_ing_raw[xx];
                        if(vtsize<MAX_SSH_LENGTH)
                        {
                            data_ing[vtsize++]=b;
                        }
                        else
                        {
                            Log.e("X11FORWARD","data overrun");
                        }
                    }
                    tunnel_data_ready();
                }
                catch(SocketTimeoutException e)
                {
                }
                catch(Exception e)
                {
                    // Any other failure stops the loop and closes the socket; closedown from
                    // another thread also ends up here, because closing the socket makes the
                    // blocked read throw.
                    running = false;
                    try
                    {
                        sk.close();
                    }
                    catch(IOException ex)
                    {
                        Log.e("X11FORWARD","sk.close fails. harmless");
                    }
                }
            }
            try
            {
                sk.close();
            }
            catch (IOException e1)
            {
            }
        }
        /**
         * Write failures are only logged and never reach the caller.
         */
        public void telnet_send(byte[] data,int len)
        {
            try
            {
                outg_Stream.write(data, 0, len);
            }
            catch (Exception e)
            {
                Log.e("X11FORWARD","x11 has closed port 6000 "+e.toString());
            }
        }
        /**
         * Debug helper that logs len bytes from offset starts as rows of up to 16 hex pairs
         * followed by their characters, with control bytes and negative bytes, which widen to
         * chars above 128, shown as dots.
         */
        void savedata(String tekst,byte data[],int starts,int len)
        {
            int pos=0;
            String line="";
            Log.e("BEGIN",tekst+" size "+len);
            while(pos<len)
            {
                line="";
                int linestart=pos;
                int wsteken=0;
                while(pos<len && wsteken<16)
                {
                    line+=tohex(data[pos+starts])+" ";
                    pos++;
                    wsteken++;
                }
                line+=" ";
                wsteken=0;
                while(pos<len && wsteken<16)
                {
                    char k=(char)(data[linestart+starts]);
                    linestart++;
                    if(k>=' ' && k<=128)
                        line+=k;
                    else
                        line+=".";
                    wsteken++;
                }
                Log.e("DATA",line);
            }
            Log.e("END","");
        }
        /**
         * Formats the low byte of k as two lowercase hex digits; for example -1 masks to 255 and
         * gives "ff", and 10 gives "0a".
         */
        public String tohex(int k)
        {
            char[] c=new char[2];

            k&=0x000000ff;
            int z=k>>4;
            if(z<=9)
                c[0]=(char)(z+0x30);
            else
                c[0]=(char)((z-10)+0x61);
            z=k&0x0f;
            if(z<=9)
                c[1]=(char)(z+0x30);
            else
                c[1]=(char)((z-10)+0x61);
            return new String(c);
        }
		/**
		 * Passes everything collected in this read to the ssh object and then resets vtsize;
		 * data_ing is reused, so the next read overwrites those bytes.
		 */
		void tunnel_data_ready()
		{
			if(mother!=null)mother.ssh2_send_tunneldata_to_client(data_ing,vtsize,tn);
            vtsize=0;
		}//x11 tunnel			
                
        /**
         * Copies s bytes from b at offset p and writes them straight away. Because outg_data_p is
         * 0 on entry, a block of 65534 bytes is sent, while a block of 65535 or more is not
         * written at all.
         */
        public void send_to_x11_server_raw(byte[] b,int p,int s)
        {
            if((outg_data_p+s)<MAX_SSH_LENGTH)
            {
                for(int l=0;l<s;l++)
                    outg_data[outg_data_p+l]=b[l+p];
                outg_data_p+=s;
                st.telnet_send(outg_data, outg_data_p);
                outg_data_p=0;
            }
        }
        public int get_channel()
        {
            return channel;
        }
        public int get_remote_channel()
        {
            return remote_channel;
        }
		
        /**
         * Sets the outer field that run uses to gate and size its reads.
         */
        public void set_remote_window_size(int s)
        {
            remote_window_size=s;
        }
        public void set_my_window_size(int s)
        {
            my_window_size=s;
        }
        public int get_remote_window_size()
        {
            return remote_window_size;
        }
        public int get_my_window_size()
        {
            return my_window_size;
        }
        public void closedown()
        {
            try
            {
                if(sk!=null)sk.close();
            }
            catch (IOException e1)
            {
            }
            online_state=false;
        }
    }
}

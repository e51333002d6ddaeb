/*
 * Reads a DER-encoded X.509 certificate by walking its tags in order with a small state machine.
 * It keeps the version, serial number, subject bytes, key type and public-key bit string, then
 * parses that bit string as an RSA key to get the modulus and exponent. For each tag,
 * process_object decides whether the walk steps inside it or over it, and records the tag's length
 * for the state machine. load_x509 must run before the getters, which read the shared x509, x509_2
 * and x509_subject state it fills. get_x509_subject turns selected subject attributes into
 * labelled text lines.
 */
package dk.zalnonia.x11lite;

public class x509
{
    private final boolean DEBUG=false;
    final int TAG_UNIVERSAL=0;
    final int TAG_APPLICATION=1;
    final int TAG_CONTEXT=2;
    final int TAG_PRIVATE=3;

    final int TAG_PRIMITIVE=0;
    final int TAG_CONSTRUCTED=1;

    final int TAG_SEQUENCE=16;
    final int TAG_BITSTRING=3;
    final int TAG_INTEGER=2;
    final int TAG_OBJECT_ID=6;

    int x509_state;
    x509_t x509;
    x509_2_t x509_2;
    /**
     * Count of valid bytes in x509_subject; 0 means no subject was captured, so get_x509_subject
     * yields no lines.
     */
    int x509_subject_len=0;

    byte x509_subject[]=new byte[1024];
    byte x509_info[]=new byte[1024];

    ssh myssh;

    int x509_last_tag_length=0;    // return value for x509_process_object()

    byte rsa_key[] = new byte[3000];
    /**
     * Each byte array holds all input from the field's first content byte to the end of the data,
     * so only the matching _length counts as the value.
     */
    static class x509_t
    {
        public int version;          // x509 version
        public byte serialnumber[];      // x509 serialnumber
        public int serialnumber_length;

        public byte key_type[];         // x509 key type
        public int key_type_length;

        public byte key_data[];         // rsa key data
        public int key_data_length;  // x509 rsa key length

        public void reset()
        {
            version=0;
            serialnumber=null;
            serialnumber_length=0;
            key_type=null;
            key_type_length=0;
            key_data=null;
            key_data_length=0;
        }
    };
    /**
     * Stored the same way as x509_t: each array runs to the end of the key data, and the length
     * field gives the INTEGER's size.
     */
    static class x509_2_t
    {
        public byte modulus[];          // rsa modulus
        public int modulus_length;

        public byte exp[];         // rsa public exponent
        public int exp_length;  // rsa public exponent length

    };

    public x509(ssh x)
    {
        myssh=x;
        this.x509=new x509_t();
        this.x509_2=new x509_2_t();
    }
    /**
     * Compares signed bytes and returns -1, 0 or 1 at the first difference; callers only test for
     * 0.
     */
    private int memcmp(byte array1[], int start1,byte array2[], int start2,int len)
    {

        for (int i = 0; i < len; i++)
        {
            if (array1[start1+i] < array2[start2+i]) return(-1);
            if (array1[start1+i] > array2[start2+i]) return(1);
        }
        return(0);
    }
    /**
     * Finds the first place where the len-byte pattern subject occurs in x509_subject. If the next
     * byte is 0x13 and is followed by a length of 1 to 79 that fits inside the subject, it appends
     * label s, the value bytes and a newline at dindex. The returned index points at the zero
     * terminator, so the next call overwrites it and the result stays one terminated string.
     */
    int load_sub(byte subject[],int subject_len,int dindex,String s)
    {
        int sl=s.length();
        byte label[];
        label=new byte[sl];
        for(int j=0;j<s.length();j++)
        {
            label[j]=(byte)s.charAt(j);
        }
        int x=0;
        while(true)
        {
            // Stopping 5 bytes short keeps the pattern, tag and length bytes inside the subject; a
            // subject of 5 bytes or fewer is not searched and only the terminator is written.
            if(x>=x509_subject_len-5)break;
            if(memcmp(subject,0,x509_subject,x,subject_len)==0)break;
            x++;
        }
        if(x<x509_subject_len-5)
        {
            if(x509_subject[x+subject_len]==0x13)
            {
                // As a signed byte, a length of 128 or more is negative and is rejected below.
                byte len=x509_subject[x+subject_len+1];
                if(len>0&&len<80&&x+subject_len+2+len<=x509_subject_len)
                {
                    for(int k=0;k<sl;k++)
                    {
                        x509_info[dindex+k]=label[k];
                    }
                    dindex+=sl;
                    for(int k=0;k<len;k++)
                    {
                        x509_info[dindex+k]=x509_subject[x+subject_len+2+k];
                    }
                    dindex+=len;
                    x509_info[dindex++]=10;
                }
            }
        }
        x509_info[dindex]=0;    // zero terminate
        return dindex;
    }
    /**
     * Adds at most one line per pattern, in fixed order, and a missing attribute adds none. The
     * worst case is 57 label bytes plus six 79-byte values, six newlines and the terminator, 538
     * bytes in all, which fits the 1024-byte buffer.
     */
    public byte[] get_x509_subject()
    {
        int i=0;
        byte organisation_type[]={(byte)0x55,(byte)0x4,(byte)0xa};
        byte unit_type[]={(byte)0x55,(byte)0x4,(byte)0xb};
        byte common_name_type[]={(byte)0x55,(byte)0x4,(byte)0x3};
        byte subject_locality[]={(byte)0x55,(byte)0x4,(byte)0x7};
        byte subject_state[]={(byte)0x55,(byte)0x4,(byte)0x8};
        byte subject_country[]={(byte)0x55,(byte)0x4,(byte)0x6};

        i=0;
        i=load_sub(organisation_type,3,i,"Organisation: ");
        i=load_sub(unit_type,3,i,"Unit : ");
        i=load_sub(common_name_type,3,i,"Name : ");
        i=load_sub(subject_locality,3,i,"Locality : ");
        i=load_sub(subject_state,3,i,"State : ");
        i=load_sub(subject_country,3,i,"Country : ");

        return x509_info;
    }

    /**
     * Returns how far the walk jumps past the current content. 0 steps inside, for OBJECT ID,
     * SEQUENCE, SET and context-class tags, while len skips the whole content, for INTEGER, BIT
     * STRING and application or private tags.
     */
    int process_object(int cls, int cons, int tag,int len)
    {
        x509_last_tag_length = len;     // store last tag length

        if(cls == TAG_UNIVERSAL)
        {
            // process universal objects
            switch(tag)
            {
                case TAG_OBJECT_ID:
                case TAG_SEQUENCE:
                case 17:            // SET
                    return 0;   // continue parsing
                default:           // unsupported universal objects
                    return len;     // step over
            }
        }
        else if(cls == TAG_APPLICATION)
        {
            return len;     // step over
        }
        else if(cls == TAG_CONTEXT)
        {
            return 0;       // continue parsing
        }
        return len;         // step over
    }

        /*
        RSAPublicKey ::= SEQUENCE {
            modulus            INTEGER,  -- n
            publicExponent     INTEGER   -- e
        }
         */
    //x509_state=0: read modulus, x509_state=1: read exponent
    boolean parse_key(byte indata[],int inlen)
    {
        // Uses the same tag and length decoding as parse: the outer SEQUENCE is entered, the first
        // INTEGER becomes the modulus and the second the exponent, and it returns true as soon as
        // the exponent is stored. Running out of input first also returns true and leaves the
        // missing part null.
        int len_ofs;
        byte type;

        x509_state=0;
        byte cls;
        int cons;
        byte tag=0;
        int ins=0;
        int end=Math.min(inlen,indata.length);
        while(ins<end)
        {
            // read tag class
            type = indata[ins];
            type=(byte)(type&0xff);
            if(type<0)type=(byte)(type+0x100);
            // The class comes from the top two bits; for example a tag byte of 0xA0 gives 0x80,
            // which is TAG_CONTEXT.
            switch(type & 0xC0)
            {
                case 0x80 :
                    cls = TAG_CONTEXT;
                    break;
                case 0x40 :
                    cls = TAG_APPLICATION;
                    break;
                case 0x00 :
                    cls = TAG_UNIVERSAL;
                    break;
                case 0xC0 :
                    cls = TAG_PRIVATE;
                    break;
                default :
                    cls = TAG_UNIVERSAL;
                    break;
            }

            // read tag cons/prim
            type=(byte)(type&0xff);
            if(type<0)type=(byte)(type+0x100);
            cons = ((type &0x20) == 0x20?0:1);

            // read tag
            tag = (byte)(type&0x1f);
            // read extended tag
            if(tag == 0x1F)
            {
                // A high tag number continues over the following bytes while their top bit is set,
                // and input that ends inside them fails the parse.
                int ch=0;
                ins++;
                if(ins>=end)return false;
                type=indata[ins];
                ch=0;

                while((type&0x80)==0x80)
                {
                    int data=indata[ins];
                    data=(byte)(data&0xff);
                    if(data<0)data=data+0x100;
                    ch = ((ch << 7) + data) & 0x7f;
                    ins++;
                    if(ins>=end)return false;
                    type = indata[ins];
                }
                int data=indata[ins];
                if(data<0)data=data+0x100;
                ch = ((ch << 7) + data) & 0x7f;
                tag = (byte)(ch);
            }
            ins++;

            // read length
            if(ins>=end)return false;
            int len;
            if((indata[ins]&0x80)==0x80)
            {
                // long form: low bits give the number of length bytes
                int count=indata[ins]&0x7f;
                // Example: 0x82 0x01 0x0A gives a count of 2 and a length of 266.
                if(count>4)return false;
                ins++;
                len=0;
                for(int n=0;n<count;n++)
                {
                    if(ins>=end)return false;
                    len=(len<<8)+(indata[ins]&0xff);
                    ins++;
                }
            }
            else
            {
                len=indata[ins]&0x7f;
                ins++;
            }
            // Four length bytes can overflow into a negative int; that, or a length running past
            // the input, fails the parse.
            if(len<0 || len>end-ins)return false;

            len_ofs = process_object(cls, cons, tag, len);  // process current tag

            switch(x509_state)
            {
                case 0:  // get modulus
                    if (tag == TAG_INTEGER){
                        x509_2.modulus=new byte[indata.length-ins];
                        for(int k=0;k<(indata.length-ins);k++)
                            x509_2.modulus[k]=indata[ins+k];
                        x509_2.modulus_length=len;
                        x509_state=1;
                    }
                    break;
                case 1:  // get exponent
                    if (tag == TAG_INTEGER){
                        x509_2.exp=new byte[indata.length-ins];
                        for(int k=0;k<(indata.length-ins);k++)
                            x509_2.exp[k]=indata[ins+k];
                        x509_2.exp_length=len;
                        return true;
                    }
                    break;
            }

            // Advances into a tag that was entered or past one that was skipped; OBJECT ID gets a
            // step of 0 from process_object, so its content is skipped here instead.
            ins=len_ofs+ins;
            if(tag == TAG_OBJECT_ID)ins+=len;  // skip object id
        }//while
        return true;    // no error
    }//x509_process_key

    /**
     * Walks the certificate with each state waiting for one kind of tag, entering outer SEQUENCEs
     * and context tags on the way. In a usual certificate the first INTEGER gives the version and
     * the next the serial. The next three SEQUENCEs are skipped whole, or two when state 1 meets a
     * SEQUENCE instead of a serial. The following SEQUENCE is the subject. Then the key-info
     * SEQUENCE is entered: its OBJECT ID becomes the key type and the BIT STRING after it the key
     * data.
     */
    boolean parse(byte indata[],int inlen)
    {
        int len_ofs;
        byte type;

        x509_state=0;
        byte cls;
        int cons;
        byte tag=0;
        int ins=0;
        int end=Math.min(inlen,indata.length);
        while(ins<end)
        {
            // read tag class
            type = indata[ins];
            type=(byte)(type&0xff);
            if(type<0)type=(byte)(type+0x100);
            switch(type & 0xC0)
            {
                case 0x80 :
                    cls = TAG_CONTEXT;
                    break;
                case 0x40 :
                    cls = TAG_APPLICATION;
                    break;
                case 0x00 :
                    cls = TAG_UNIVERSAL;
                    break;
                case 0xC0 :
                    cls = TAG_PRIVATE;
                    break;
                default :
                    cls = TAG_UNIVERSAL;
                    break;
            }

            // read tag cons/prim
            type=(byte)(type&0xff);
            if(type<0)type=(byte)(type+0x100);
            cons = ((type &0x20) == 0x20?0:1);

            // read tag
            tag = (byte)(type&0x1f);
            // read extended tag
            if(tag == 0x1F)
            {
                int ch=0;
                ins++;
                if(ins>=end)return false;
                type=indata[ins];
                ch=0;

                while((type&0x80)==0x80)
                {
                    int data=indata[ins];
                    data=(byte)(data&0xff);
                    if(data<0)data=data+0x100;
                    ch = ((ch << 7) + data) & 0x7f;
                    ins++;
                    if(ins>=end)return false;
                    type = indata[ins];
                }
                int data=indata[ins];
                if(data<0)data=data+0x100;
                ch = ((ch << 7) + data) & 0x7f;
                tag = (byte)(ch);
            }
            ins++;

            // read length
            if(ins>=end)return false;
            int len;
            if((indata[ins]&0x80)==0x80)
            {
                // long form: low bits give the number of length bytes
                int count=indata[ins]&0x7f;
                if(count>4)return false;
                ins++;
                len=0;
                for(int n=0;n<count;n++)
                {
                    if(ins>=end)return false;
                    len=(len<<8)+(indata[ins]&0xff);
                    ins++;
                }
            }
            else
            {
                len=indata[ins]&0x7f;
                ins++;
            }
            if(len<0 || len>end-ins)return false;

            len_ofs = process_object(cls, cons, tag, len);  // process current tag

            switch(x509_state){
                case 0:
                    if (tag == TAG_INTEGER && ins<end){
                        // Keeps only the first content byte, which is enough for a one-byte
                        // INTEGER.
                        x509.version=indata[ins];
                        x509_state=1;
                    }
                    break;
                case 1:
                    if (tag == TAG_SEQUENCE){
                        // Setting len_ofs to the SEQUENCE's own length skips its content instead
                        // of entering it.
                        len_ofs = x509_last_tag_length;
                        x509_state=3;
                    }else if(tag == TAG_INTEGER){
                        x509.serialnumber_length=len;
                        x509.serialnumber=new byte[indata.length-ins];
                        for(int k=0;k<(indata.length-ins);k++)
                            x509.serialnumber[k]=indata[ins+k];
                        x509_state=2;
                    }
                    break;
                case 2:
                    if (tag == TAG_SEQUENCE){
                        len_ofs = x509_last_tag_length;
                        x509_state=3;
                    }
                    break;
                case 3:
                    if (tag == TAG_SEQUENCE){
                        len_ofs = x509_last_tag_length;
                        x509_state=4;
                    }
                    break;
                case 4:
                    if (tag == TAG_SEQUENCE){
                        len_ofs = x509_last_tag_length;
                        x509_state=5;
                    }
                    break;
                case 5:  // get subject
                    if (tag == TAG_SEQUENCE){
                        // A subject of 1024 bytes or more is skipped without being copied, so
                        // x509_subject_len stays at the 0 set by load_x509.
                        if(x509_last_tag_length<1024){
                            for(int k=0;k<x509_last_tag_length;k++){
                                x509_subject[k]=indata[ins+k];
                            }
                            x509_subject_len=x509_last_tag_length;
                        }
                        len_ofs = x509_last_tag_length;
                        x509_state=6;
                    }
                    break;
                case 6:  // get key
                    if (tag == TAG_OBJECT_ID){
                        x509.key_type_length=len;
                        x509.key_type=new byte[indata.length-ins];
                        for(int k=0;k<(indata.length-ins);k++){
                            x509.key_type[k]=indata[ins+k];
                        }
                        x509_state=7;
                    }
                    break;
                case 7:  // get key
                    // len>0 guarantees at least one content byte, so the copy that drops the first
                    // content byte never gets a negative size; key_data_length still counts that
                    // dropped byte.
                    if (tag == TAG_BITSTRING && len>0){
                        x509.key_data_length=len;
                        x509.key_data=new byte[indata.length-1-ins];
                        for(int k=0;k<(indata.length-1-ins);k++){
                            x509.key_data[k]=indata[1+ins+k]; // skip pad byte
                        }
                        return true;
                    }
                    break;
            }


            ins=len_ofs+ins;
            if(tag == TAG_OBJECT_ID)ins+=len;  // skip object id
        }//while
        // Reaching the end without a BIT STRING still counts as success, and load_x509 then skips
        // key parsing because key_data is null.
        return true;
    }

    public void load_x509(byte data[], int len)
    {
        // Clearing the parsed state first keeps the getters from seeing anything of an earlier
        // certificate.
        x509.reset();
        x509_2=new x509_2_t();
        x509_subject_len=0;

        // parse the certificate
        myssh.savedata("load_x509 ",data,0,len);
        boolean ok=this.parse(data,len);
        myssh.savedata("load_x509 more ",x509.key_data,0,x509.key_data_length);

        // parse the key
        if(ok && x509.key_data!=null)
            ok=this.parse_key(x509.key_data, x509.key_data_length);    // decode key data

        // a certificate that does not parse leaves nothing of it loaded
        if(!ok)
        {
            x509.reset();
            x509_2=new x509_2_t();
            x509_subject_len=0;
        }
    }

    /**
     * An odd INTEGER length is taken to include one leading byte, which is dropped: a 257-byte
     * modulus gives an array starting at its second byte and a size of 256. After a failed load
     * the length is 0 and the modulus is null, so null is returned.
     */
    public byte[] get_modulos()
    {
        if((x509_2.modulus_length&0x01)==0x01)
        {
            byte[] y=new byte[x509_2.modulus.length-1];
            for (int j=0;j<y.length;j++)
            {
                y[j]=x509_2.modulus[j+1];
            }
            return y;
        }
        else
            return x509_2.modulus;
    };
    public byte[] get_exp()
    {
        return x509_2.exp;
    };
    /**
     * Drops the same single byte for odd lengths as get_modulos, so the two stay in step.
     */
    public int get_modulos_size()
    {
        int len=x509_2.modulus_length;
        if((len&0x01)==0x01)
        {
            return len-1;
        }
        else
            return len;
    };
    public int get_exp_size()
    {
        return x509_2.exp_length;
    };

}

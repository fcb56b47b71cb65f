/*
 * Holds one chat participant and one message. Only uuid and nick carry @Expose, so Gson set to
 * require that annotation writes just those two fields. When a message is stored with a key it is
 * encoded with chain on the way in and decoded with the chain in place when read.
 */
package kr.co.tordevex.myphonecctv.server.chat;

import com.google.gson.annotations.Expose;

import kr.co.tordevex.myphonecctv.utilsmy.Utils;

import org.videolan.libvlc.sqlite.SQLiteDatabase;

public class clsChatUserInfo {
    @Expose
    private String uuid;
    @Expose
    private String nick;

    private long idx;
    private int users;
    private String message;
    private byte[] profile;
    private String chain;
    private boolean isKey;

    public void reset(){
        idx = 0;
        uuid = "";
        nick = "";
        message = "";
        users = 0;
        isKey = false;
        chain = "";
        profile = null;
    }
    public clsChatUserInfo(){
        reset();
    }

    public long getIdx() { return idx;}
    public String getUuid() { return uuid; }
    public String getNick() { return nick; }
    public String getMessage(){
        // Decodes with the chain set at read time, so chain must not change between setMessage and
        // getMessage.
        if (isKey) return SQLiteDatabase.strDecode(message, chain);
        else return message;
    }
    public int getUsers() { return users; }
    public byte[] getProfile() { return profile; }

    public void setIdx(long idx){
        this.idx = idx;
    }
    public void setUuid(String uuid){
        this.uuid = uuid;
    }
    public void setNick(String nick) { this.nick = nick; }
    public void setMessage(String message, boolean isKey){
        this.isKey = isKey;

        if (isKey){
            // setChain must come before this call, because encoding uses the chain already stored.
            this.message = SQLiteDatabase.strEncode(message, chain);
            // If the encoder returns "error", the key flag is cleared and getMessage returns the
            // stored text without decoding it.
            if (this.message.equals("error")) this.isKey = false;
        } else {
            this.message = message;
        }
    }

    public void setUsers(int users){
        this.users = users;
    }
    public void setChain(String chain) { this.chain = chain; }
    public void setProfile(byte[] profile) { this.profile = profile; }
    public void setUserInfo(long idx, String uuid, String nick){
        this.idx = idx;
        this.uuid = uuid;
        this.nick = nick;
    }

    /**
     * Copies identity and profile, but not message, users or the key flag. The profile array is
     * shared, not copied. The source chain is base64-decoded here, so the source must hold it in
     * base64 form.
     */
    public void setIdxUuidNickProfile(clsChatUserInfo userinfo){
        if (userinfo != null){
            idx = userinfo.idx;
            uuid = userinfo.uuid;
            nick = userinfo.nick;
            profile = userinfo.profile;

            setChain(Utils.base64Decode(userinfo.chain));
        }
    }
}

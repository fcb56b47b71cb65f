/*
 * Stand-in for the native SQLite wrapper (org.videolan.libvlc.sqlite), which can't be had. It hands
 * on to Android's own android.database.sqlite. strEncode/strDecode, the wrapper's text cipher, are
 * AES-GCM with a key derived (SHA-256) from the given key text, Base64 output; "error" on failure.
 */
package org.videolan.libvlc.sqlite;

import android.database.Cursor;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SQLiteDatabase {
    private static final int IV_LENGTH = 12;
    private android.database.sqlite.SQLiteDatabase mDatabase;

    public SQLiteDatabase(String dirPath, String dbFilePath) throws SQLiteException {
        try {
            new File(dirPath).mkdirs();
            mDatabase = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public boolean tableExists(String tableName) throws SQLiteException {
        try (Cursor cursor = mDatabase.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName})) {
            return cursor.moveToFirst();
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLitePreparedStatement executeFast(String sql) throws SQLiteException {
        return new SQLitePreparedStatement(mDatabase, sql);
    }

    public SQLiteCursor queryFinalized(String sql) throws SQLiteException {
        try {
            return new SQLiteCursor(mDatabase.rawQuery(sql, null));
        } catch (RuntimeException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    public static String strEncode(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "error";
        }
    }

    public static String strDecode(String enc, String key) {
        try {
            byte[] in = Base64.decode(enc, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "error";
        }
    }
}

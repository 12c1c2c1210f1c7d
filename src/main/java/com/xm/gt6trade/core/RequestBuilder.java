/*
 * Builds and writes the framed JSON requests of the trading protocol. Each public send method puts
 * its fields into a parameter object and passes it, with a command name (Bc) and a tag, to
 * sendRequest. sendRequest wraps the parameters in an envelope holding the parameter text's
 * length, its Base64 form and an MD5-derived check, then writes the envelope as GB2312 followed by
 * a blank line and flushes. Login is the only request sent with the tag "login" and the only one
 * that changes a field before sending, since it hashes the password first.
 */
package com.xm.gt6trade.core;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    
    public static void sendLogin(OutputStream out, String username, String password) throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject para = new JSONObject();
        para.put("loginname", username);
        password = encryptPassword(password);
        para.put("loginpwd", password);
        sendRequest(out, "login", "login", para);
    }
    
    public static void sendAddOrder(OutputStream out, int userId, String mpCode, int isBuy,
            double number, double price, int doadverse, int matchid, String clidoid) throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject para = new JSONObject();
        para.put("user", userId);
        para.put("mmcode", mpCode);
        para.put("Isbuy", isBuy);
        para.put("number", number);
        para.put("price", price);
        para.put("doadverse", doadverse);
        para.put("matchid", matchid);
        para.put("clidoid", clidoid);
        sendRequest(out, "add_order", "data", para);
    }
    
    /**
     * Identifies the position by side and product code, whereas sendChangeLossProfitPrice uses the
     * position id. Both send the same update_position command.
     */
    public static void sendChangeLossPrice(OutputStream os, int isBuy, String merpCode, double lossPrice, String clidoid) throws JSONException, IOException, NoSuchAlgorithmException {
        final JSONObject para = new JSONObject();
        para.put("Isbuy", isBuy);
        para.put("mmcode", merpCode);
        para.put("loss", lossPrice);
        para.put("clidoid", clidoid);
        sendRequest(os, "update_position", "data", para);
    }
    
    public static void sendChangeLossProfitPrice(OutputStream os, int position, double profitPrice, double lossPrice) throws JSONException, IOException, NoSuchAlgorithmException {
        final JSONObject para = new JSONObject();
        para.put("posid", position);
        para.put("profit", profitPrice);
        para.put("loss", lossPrice);
        sendRequest(os, "update_position", "data", para);
    }
    
    public static void sendDeletePendingOrder(OutputStream os, int user, int orderId) throws JSONException, IOException, NoSuchAlgorithmException {
        final JSONObject para = new JSONObject();
        para.put("user", user);
        para.put("orderid", orderId);
        sendRequest(os, "del_order", "data", para);
    }

    /**
     * One of two overloads for the delivery command: this one names a specific position through
     * "posid", and the other leaves that field out.
     */
    public static void sendDeliver(OutputStream out, int userId, String mpcode, int isBuy, double number, int positionId, String clidoid) throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject para = new JSONObject();
        para.put("user", userId);
        para.put("mmcode", mpcode);
        para.put("Isbuy", isBuy);
        para.put("number", number);
        para.put("posid", positionId);
        para.put("clidoid", clidoid);
        sendRequest(out, "delivery", "data", para);
    }

    public static void sendDeliver(OutputStream out, int userId, String mpcode, int isBuy, double number, String clidoid) throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject para = new JSONObject();
        para.put("user", userId);
        para.put("mmcode", mpcode);
        para.put("Isbuy", isBuy);
        para.put("number", number);
        para.put("clidoid", clidoid);
        sendRequest(out, "delivery", "data", para);
    }
    
    public static void sendLoadUserInfo(OutputStream os, int user, int info) throws JSONException, IOException, NoSuchAlgorithmException {
        final JSONObject json = new JSONObject();
        json.put("user", user);
        json.put("info", info);
        sendRequest(os, "load_userinfo", "data", json);
    }
    
    /**
     * Sends the same add_order command as sendAddOrder, adding posid, loss, profit, modetype,
     * makertype, udtype and errorPrice to its fields.
     */
    public static void sendMakerOrder(OutputStream out,
                                      int userId,
                                      String mpCode,
                                      int isBuy,
                                      double number,
                                      double price,
                                      int doadverse,
                                      int matchid,
                                      int posId,
                                      double loss,
                                      double profit,
                                      int modeType,
                                      int makerType,
                                      int udType,
                                      double errorPrice,
                                      String clidoid) throws JSONException, IOException, NoSuchAlgorithmException {
        final JSONObject para = new JSONObject();
        para.put("user", userId);
        para.put("mmcode", mpCode);
        para.put("Isbuy", isBuy);
        para.put("number", number);
        para.put("price", price);
        para.put("doadverse", doadverse);
        para.put("matchid", matchid);
        para.put("clidoid", clidoid);
        
        para.put("posid", posId);
        para.put("loss", loss);
        para.put("profit", profit);
        para.put("modetype", modeType);
        para.put("makertype", makerType);
        para.put("udtype", udType);
        para.put("errorPrice", errorPrice);
        
        sendRequest(out, "add_order", "data", para);
    }
    
    /**
     * Hashes the UTF-16LE bytes of the password with MD5 and prints the 16 digest bytes as
     * two-digit lowercase hex joined by hyphens, 47 characters in all. For example, a digest
     * starting 0x0A 0xFF gives "0a-ff-...".
     */
    private static String encryptPassword(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        final byte[] data = password.getBytes("UTF-16LE");
        md.update(data);
        final byte[] md5 = md.digest();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5.length; ++i) {
            // Masking with 0xFF stops negative bytes from turning into eight-digit hex: byte -1
            // gives "ff", not "ffffffff".
            final String d = Integer.toHexString(md5[i] & 0xFF);
            if (i > 0) {
                sb.append("-");
            }
            if (d.length() == 1) {
                sb.append("0");
            }
            sb.append(d);
        }
        return sb.toString();
    }
    
    /**
     * Produces the request's check value. It takes the MD5 of the parameter text's GB2312 bytes as
     * 32 lowercase hex characters and keeps only the characters at indices 15 through 19, five in
     * all.
     */
    private static String check(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        final byte[] data = text.getBytes("GB2312");
        md.update(data);
        final byte[] md5 = md.digest();

        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5.length; ++i) {
            final String hex = Integer.toHexString(md5[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append("0").append(hex);
            }
            else {
                sb.append(hex);
            }
        }
        return sb.toString().substring(15, 20);
    }
    
    private static String encrypt(String text)
    {
        // getBytes() uses the platform default charset. NO_WRAP keeps the Base64 text on a single
        // line inside the JSON envelope.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }
    
    private static void sendRequest(OutputStream outputStream, String bc, String tag, JSONObject para) throws JSONException, IOException, NoSuchAlgorithmException {
        final String s = para.toString();
        final String check = check(s);
        
        JSONObject request = new JSONObject();
        // Len is the parameter text's character count, not its encoded byte count, so each
        // non-ASCII character counts once.
        request.put("Len", s.length());
        request.put("para", encrypt(s));
        request.put("check", check);
        request.put("Bc", bc);
        request.put("Tag", tag);
        request.put("Device", "Android");
        String text = request.toString();
        // The blank line after the JSON ends the message, and flush pushes the request out before
        // the method returns.
        byte[] bytes = new StringBuilder(text).append("\r\n\r\n").toString().getBytes("GB2312");
        outputStream.write(bytes);
        outputStream.flush();
    }

}

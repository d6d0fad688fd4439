import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Background thread that runs one network job chosen by the static action field. The outcome goes to
 * result (-1 pending, 0 success, 1 failure) and to GameScreen.infoState. The code sets infoState to
 * 2 on success, 3 on failure, and 0 once run has finished a successful job.
 */
public final class RankingTask extends Thread
{
    public static byte[] idBytes = null;
    public static String id = "";
    /**
     * Shared by every job. The first network call made in the process sends an extra request
     * first, then clears this flag so no later call repeats it.
     */
    private static boolean firstRequest = true;
    private static int result;
    static int action;

    private static void restartMusic()
    {
        RA.game.stopMusic();

        if (RA.game.soundOn)
            RA.game.playMusic(0, -1);
    }

    /**
     * Closes a store that a failed job may have left open. An error in closing, such as a store
     * that is already closed, is only printed.
     */
    private static void closeStore(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes a request's input stream and connection, either of which may be null. An error in
     * closing is only printed.
     */
    private static void closeConnection(InputStream is, HttpConnection httpCon)
    {
        try
        {
            if (is != null)
                is.close();

            if (httpCon != null)
                httpCon.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a new id only when the "userinfor" store is empty, and saves it as record 1. When
     * the store already has records nothing is read from it, so id and idBytes keep their current
     * values.
     */
    private static void fetchId()
    {
        RecordStore idrs = null;

        try
        {
            idrs = RecordStore.openRecordStore("userinfor", true);

            if (idrs.getNumRecords() == 0)
            {
                String url = "http://10.0.0.172:80/wap/ranking/heavyweapon/getid.jsp";

                // httpGet returns null on any failure. The loop below then throws, and the catch
                // reports failure.
                idBytes = httpGet(url, "203.0.113.10");

                // The first request through the gateway is sent twice
                if (firstRequest && idBytes != null)
                {
                    idBytes = httpGet(url, "203.0.113.10");
                    firstRequest = false;
                }

                id = "";

                // Each byte becomes one char by sign extension, so only ASCII bytes carry over
                // unchanged into the id.
                for (int i = 0; i < idBytes.length; ++i)
                    id += (char)idBytes[i];

                id = id.trim();
                // Keeping idBytes non-null makes later updateRanking and mode 4 calls skip
                // fetchId.
                idBytes = id.getBytes();
                idrs.addRecord(id.getBytes(), 0, id.getBytes().length);
            }

            idrs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = 1;
            GameScreen.infoState = 3;
            restartMusic();
            closeStore(idrs);
        }
    }

    /**
     * Posts id and score, then parses the reply: at least ten "name|mobile:" entries, with the
     * player's rank after the last ':'. For "Ann|13800001234:Bob|N:...:7" the list starts with
     * "1234Ann" and "XXXXBob", and rankStr is "7". Fewer than ten entries makes indexOf return
     * -1 and substring throw, which is reported as failure.
     */
    private static void updateRanking()
    {
        byte[] myrecord = null;
        DataOutputStream os = null;
        InputStream is = null;
        HttpConnection httpCon = null;

        try
        {
            if (idBytes == null)
            {
                fetchId();

                // fetchId has already reported its failure, and nothing is posted without an id.
                if (result == 1)
                    return;
            }

            // The extra first request opens the same page and its input stream before the real
            // POST is made.
            if (firstRequest)
            {
                HttpConnection tempHttpCon = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/heavyweapon/updateranking.jsp", Connector.READ_WRITE, true);
                tempHttpCon.setRequestProperty("X-Online-Host", "203.0.113.10");
                tempHttpCon.openInputStream().close();
                tempHttpCon.close();
                firstRequest = false;
            }

            // The third argument, true, asks for timeout exceptions.
            httpCon = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/heavyweapon/updateranking.jsp", Connector.READ_WRITE, true);
            httpCon.setRequestProperty("X-Online-Host", "203.0.113.10");
            // Fields go into the body unencoded, so id must not contain '&' or '='.
            String con = "id=" + id + "&score=" + Integer.toString(GameScreen.totalScore);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both the length and the body use getBytes() with the default encoding, so the counts
            // match.
            httpCon.setRequestProperty("Content-Length", Integer.toString(con.getBytes().length));
            os = httpCon.openDataOutputStream();
            os.write(con.getBytes());
            os.close();
            is = httpCon.openInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int chunk = 0;

            while ((chunk = is.read()) != -1)
                baos.write(chunk);

            myrecord = baos.toByteArray();
            String str = new String(myrecord, "UTF-8");
            str = str.trim();
            int index = str.lastIndexOf(':');
            GameScreen.rankStr = str.substring(index + 1);

            // Each entry is "name|mobile:"; only the last four digits of the mobile are shown
            for (int k = 0; k < 10; ++k)
            {
                int index1 = str.indexOf('|');
                int index2 = str.indexOf(':');
                String mobile;
                String name = str.substring(0, index1);

                // An empty field between '|' and ':', or one starting with n or N, is shown as
                // "XXXX".
                if (index2 - index1 > 1 && str.charAt(index1 + 1) != 'n' && str.charAt(index1 + 1) != 'N')
                {
                    mobile = str.substring(index1 + 1, index2);
                    // A mobile of one to three characters makes this throw.
                    mobile = mobile.substring(mobile.length() - 4);

                    if (mobile.trim().equals(""))
                        mobile = "XXXX";
                }
                else
                    mobile = "XXXX";

                GameScreen.wscores[k] = mobile + name;
                str = str.substring(index2 + 1);
            }

            GameScreen.saveWebScores();

            // Only moves from 0 to 1; any later state is left alone.
            if (GameScreen.rankMode == 0)
                GameScreen.rankMode = 1;

            result = 0;
            GameScreen.infoState = 2;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = 1;
            GameScreen.infoState = 3;
            restartMusic();
        }
        finally
        {
            closeConnection(is, httpCon);
        }
    }

    /**
     * Rebuilds the "flack" store from the server's file list. Records are added in list order, so
     * record ids follow list positions.
     */
    private void downloadFiles()
    {
        byte[] listBytes = null;
        DataOutputStream os = null;
        RecordStore myrs = null;

        try
        {
            // Opened and then closed so the store exists and is closed, because deleteRecordStore
            // throws on a missing or open store.
            myrs = RecordStore.openRecordStore("flack", true);
            myrs.closeRecordStore();
            RecordStore.deleteRecordStore("flack");
            myrs = RecordStore.openRecordStore("flack", true);
            String fileList = "wap_m.txt";

            // On the first request the ranking update serves as the extra call, and it also sets
            // result and infoState.
            if (firstRequest)
            {
                updateRanking();
                firstRequest = false;
            }

            listBytes = httpGet("http://10.0.0.172:80/wap/ranking/heavyweapon/" + fileList, "203.0.113.10");
            fileList = new String(listBytes, "UTF-8");
            fileList = fileList.trim();
            listBytes = null;
            String rest = fileList;
            fileList = null;
            String sign = "&&";
            int j = rest.indexOf(sign);

            // Entries are separated by "&&"; images are downloaded, other entries stored as text
            while (j != -1)
            {
                String filename = rest.substring(0, j).trim();

                if (filename == null || filename.equals(""))
                    filename = "null";

                // For "a.png&&hello&&x" the records are a.png's bytes, then "hello" and "x" as
                // writeUTF strings with their two-byte length prefix. An empty entry is stored as
                // the text "null".
                if (filename.indexOf(".png") != -1)
                {
                    byte[] imageBytes = httpGet("http://10.0.0.172:80/wap/ranking/heavyweapon/" + filename, "203.0.113.10");

                    if (firstRequest && imageBytes != null)
                    {
                        imageBytes = httpGet("http://10.0.0.172:80/wap/ranking/heavyweapon/" + filename, "203.0.113.10");
                        firstRequest = false;
                    }

                    // A failed image download leaves imageBytes null, so this throws and the whole
                    // list is reported as failed.
                    myrs.addRecord(imageBytes, 0, imageBytes.length);
                }
                else
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    os = new DataOutputStream(baos);
                    os.writeUTF(filename);
                    byte[] myrecord = baos.toByteArray();
                    myrs.addRecord(myrecord, 0, myrecord.length);
                }

                rest = rest.substring(j + sign.length());
                j = rest.indexOf(sign);
            }

            // The text after the last "&&" is always stored as one more text record, even when it
            // is empty.
            String filename = rest.trim();

            if (filename == null || filename.equals(""))
                filename = "null";

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            os.writeUTF(filename);
            byte[] myrecord = baos.toByteArray();
            myrs.addRecord(myrecord, 0, myrecord.length);
            myrs.closeRecordStore();
            GameScreen.loadFlackScores();

            // In mode 6, success is left for the SMS step to report.
            if (action != 6)
            {
                result = 0;
                GameScreen.infoState = 2;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = 1;
            GameScreen.infoState = 3;
            restartMusic();
            closeStore(myrs);
        }
    }

    /**
     * Returns the response body, or null on a non-200 status or any Throwable, including running
     * out of memory for the buffer. When property is given, it is sent as X-Online-Host.
     */
    private static byte[] httpGet(String url, String property)
    {
        byte[] result = null;
        HttpConnection httpCon = null;
        InputStream is = null;

        try
        {
            httpCon = (HttpConnection)Connector.open(url);

            if (httpCon == null)
                return null;

            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (property != null)
                httpCon.setRequestProperty("X-Online-Host", property);

            // Headers must be set before getResponseCode, which sends the request.
            if (httpCon.getResponseCode() != HttpConnection.HTTP_OK)
                return null;

            is = httpCon.openInputStream();

            if (is == null)
                return null;

            // getLength is -1 when the server gives no length; the body is then read byte by byte
            // below.
            int len = (int)httpCon.getLength();

            if (len > 0)
            {
                int actual = 0;
                int bytesread = 0;
                result = new byte[len];

                // Reads at most 1024 bytes per call. If the stream ends early, the loop stops and
                // the rest of the array stays zero.
                while ((bytesread != len) && (actual != -1))
                {
                    actual = is.read(result, bytesread, Math.min(1024, len - bytesread));
                    bytesread += actual;
                }
            }
            else
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch = 0;

                while ((ch = is.read()) != -1)
                    baos.write(ch);

                baos.close();
                result = baos.toByteArray();
            }
        }
        catch (Throwable t)
        {
            result = null;
            t.printStackTrace();
        }
        finally
        {
            closeConnection(is, httpCon);
        }

        return result;
    }

    /**
     * taskMode is not used. action is static and shared, and 55 matches no case in run, so run does
     * nothing while action keeps that value. result goes back to pending.
     */
    public RankingTask(int taskMode)
    {
        action = 55;
        result = -1;
    }

    public final void run()
    {
        // Mode 0 gets an id, 3 posts the score, 4 posts a new mobile and then the score, 5
        // downloads files, and 6 texts the download address to GameScreen.msgInput.
        switch (action)
        {
            case 0:
                fetchId();
                break;
            case 3:
                updateRanking();

                if (result == 0)
                {
                    GameScreen.infoState = 0;
                    restartMusic();
                }

                break;
            case 4:
                if (GameScreen.phoneNum != null)
                {
                    DataOutputStream os = null;
                    RecordStore mobilerecord = null;
                    HttpConnection httpCon = null;

                    try
                    {
                        // fetchId closes the store it opens, so it runs before this store is opened.
                        if (idBytes == null)
                        {
                            fetchId();

                            // fetchId has already reported its failure, and nothing is sent without
                            // an id.
                            if (result == 1)
                                return;
                        }

                        mobilerecord = RecordStore.openRecordStore("userinfor", true);

                        if (firstRequest)
                        {
                            HttpConnection tempHttpCon = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/heavyweapon/changemobile.jsp", Connector.READ_WRITE, true);
                            tempHttpCon.setRequestProperty("X-Online-Host", "203.0.113.10");
                            tempHttpCon.close();
                            firstRequest = false;
                        }

                        httpCon = (HttpConnection)Connector.open("http://10.0.0.172:80/wap/ranking/heavyweapon/changemobile.jsp", Connector.READ_WRITE, true);
                        httpCon.setRequestProperty("X-Online-Host", "203.0.113.10");
                        String con = "id=" + id + "&mobile=" + GameScreen.phoneNum;
                        httpCon.setRequestMethod("POST");
                        httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpCon.setRequestProperty("Content-Length", Integer.toString(con.getBytes().length));
                        os = httpCon.openDataOutputStream();
                        os.write(con.getBytes());
                        os.close();
                        // The POST is sent when its response is asked for, and any reply but 200
                        // is a failure.
                        if (httpCon.getResponseCode() != HttpConnection.HTTP_OK)
                            throw new IOException("changemobile.jsp refused");

                        // Record 1 holds the id, so the mobile lives in record 2; record ids start
                        // at 1.
                        if (mobilerecord.getNumRecords() < 2)
                            mobilerecord.addRecord(GameScreen.phoneNum.getBytes(), 0, GameScreen.phoneNum.getBytes().length);
                        else
                            mobilerecord.setRecord(2, GameScreen.phoneNum.getBytes(), 0, GameScreen.phoneNum.getBytes().length);

                        mobilerecord.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        result = 1;
                        GameScreen.infoState = 3;
                        restartMusic();
                        closeStore(mobilerecord);
                    }
                    finally
                    {
                        closeConnection(null, httpCon);
                    }
                }

                // A failed mobile change skips the ranking update, so phoneNum is adopted only
                // when both succeed.
                if (result != 1)
                    updateRanking();

                if (result == 0)
                {
                    if (GameScreen.phoneNum != null)
                        GameScreen.phoneInput = GameScreen.phoneNum;

                    GameScreen.editingPhone = false;
                    restartMusic();
                }

                break;
            case 5:
                downloadFiles();

                if (result == 0)
                {
                    GameScreen.infoState = 0;
                    restartMusic();
                }

                break;
            case 6:
                if (GameScreen.flackStr == null || GameScreen.flackStr.trim().equals(""))
                    downloadFiles();

                // Skips the SMS only after a failed download. A result of -1, left when no
                // download ran, still proceeds.
                if (result != 1)
                {
                    // The message is this fixed text followed by flackStr.
                    String smstext = "\u6211\u8fd9\u4e24\u5929\u53d1\u73b0\u4e86\u4e00\u4e2a\u8d85\u9177\u8d85\u597d\u73a9\u7684\u6e38\u620f\uff0c\u6765\u73a9\u73a9\u770b\uff01\u624b\u673a\u4e0b\u8f7d\u5730\u5740\uff1a"
                        .concat(GameScreen.flackStr);

                    int status = 1;

                    MessageConnection smsConnection = null;

                    try
                    {
                        String address = "sms://" + GameScreen.msgInput;

                        smsConnection = (MessageConnection)Connector.open(address);
                        TextMessage textMessage = (TextMessage)smsConnection.newMessage("text");
                        textMessage.setAddress(address);
                        textMessage.setPayloadText(smstext);
                        smsConnection.send(textMessage);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                        // Any failure to open, build, send or close the message counts as failure.
                        status = 0;
                    }

                    if (smsConnection != null)
                    {
                        try
                        {
                            smsConnection.close();
                        }
                        catch (Exception cex)
                        {
                            cex.printStackTrace();
                            status = 0;
                        }
                    }

                    if (status != 0)
                    {
                        result = 0;
                        GameScreen.infoState = 2;
                    }
                    else
                    {
                        result = 1;
                        GameScreen.infoState = 3;
                        restartMusic();
                    }
                }

                if (result == 0)
                {
                    // Success leaves infoState at 2 only briefly; it becomes 0 here, and the music
                    // restarts once more.
                    GameScreen.infoState = 0;
                    restartMusic();
                }

                break;
        }
    }
}

package app.smart;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 描述: 实现消息读取
 */
public class MessageReadThread extends Thread {

    private MessageSender owner = null;
    private Connection connection = null;

    public MessageReadThread(MessageSender owner, Connection connection) {
        super();
        if (owner == null || connection == null) {
            throw new NullPointerException();
        }
        this.owner = owner;
        this.connection = connection;
        this.setName("SmartApi Read");
    }

    public void run() {
        int len = 0;
        String jsonStr = null;
        final byte[] lenBytes = new byte[4];
        final byte[] jsonBytes = new byte[2000];

        while (connection.isConnect()) {
            try {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null && inputStream.read(lenBytes, 0, 4) == 4) {

                    //读数据的长度
                    int size = PacketUtils.byteToInt(lenBytes);
                    if (size > 0 && size <= 2000) {

                        //读取数据
                        len = inputStream.read(jsonBytes, 0, size);

                        //数据检测
                        if (len == size) {

                            jsonStr = new String(jsonBytes, 0, len, "UTF-8");
                            JSONObject jsonObject = new JSONObject(jsonStr);

                            owner.dispatchReceive(jsonObject);
                        }
                    }
                } else {
                    sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                connection.close();
            }
        }
    }
}

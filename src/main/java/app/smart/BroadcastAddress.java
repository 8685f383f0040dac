package app.smart;

/**
 * 广播地址 计算
 */
public class BroadcastAddress {

    private BroadcastAddress() {
    }

    /**
     * 扩展为8位二进制
     */
    private static String toBinary8(int value) {
        String tem_binary = Integer.toBinaryString(value);
        int t = 8 - tem_binary.length();
        for (int i = 0; i < t; i++) {
            tem_binary = "0" + tem_binary;
        }
        // A negative int, as produced by the inversion in parse, has 32 binary digits, so t is -24
        // and only the last eight digits (the low byte) are kept. For example, 192 | ~255 is -64,
        // whose low byte reads 11000000.
        if (t < 0) {
            tem_binary = tem_binary.substring(24, 32);
        }
        return tem_binary;
    }

    private static String toIp(String binaryIp) {

        String[] tem_binary_id = binaryIp.split("\\.");

        StringBuffer resultBf = new StringBuffer();


        for (int i = 0; i < tem_binary_id.length; i++) {
            resultBf.append(toInt(tem_binary_id[i])).append(".");
        }

        resultBf.deleteCharAt(resultBf.length() - 1);

        return resultBf.toString();

    }

    /**
     * 二进制转整数
     */
    private static int toInt(String binary) {
        // Weights each digit by 2 to its position from the right, so 11000000 gives 128 + 64 =
        // 192.
        int t = binary.length();
        int reInt = 0;
        for (int i = 0; i < binary.length(); i++) {
            String tem = String.valueOf(binary.charAt(i));
            --t;
            int multi = (int) Math.pow(2, t);
            reInt += multi * (Integer.parseInt(tem));
        }
        return reInt;
    }


    public static String parse(String ipi, String ipm) {
        try {
            String[] tem_ip = ipm.split("\\.");

            StringBuffer resultBf = new StringBuffer();

            for (int i = 0; i < tem_ip.length; i++) {
                tem_ip[i] = String.valueOf(~Integer.parseInt(tem_ip[i]));
            }

            String[] tem_ip_id = ipi.split("\\.");
            for (int i = 0; i < tem_ip.length; i++) {
                tem_ip[i] = String.valueOf(Integer.parseInt(tem_ip_id[i]) | Integer.parseInt(tem_ip[i]));
            }

            for (int i = 0; i < tem_ip.length; i++) {
                resultBf.append(toBinary8(Integer.parseInt(tem_ip[i]))).append(".");
            }

            resultBf.deleteCharAt(resultBf.length() - 1);

            return toIp(resultBf.toString());
        } catch (Exception e) {
            return null;
        }
    }


}

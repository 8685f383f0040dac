/*
 * Finds process ids by name from the shell ps command's output, and kills a process by id. getPids
 * reads ps output line by line and keeps only rows that split into nine fields. It returns the
 * matching ids sorted ascending. kill tries the platform kill call and then a kill -9 shell
 * command.
 */
package app.system;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ProcessUtils {

    /**
     * Splits on runs of whitespace, so column padding of any width yields one separator.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\s]+");

    /**
     * 根据进程名称获取进程id
     *
     * @param processName 进程名称
     * @return pids
     */
    public static final List<Integer> getPids(String processName) {
        // An empty or null name returns this empty list without running ps.
        List<Integer> pids = new ArrayList<Integer>();
        if (StringUtils.isEmpty(processName)) {
            return pids;
        }
        Process process = null;
        InputStream is = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            is = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                try {
                    index++;
                    String[] temp = null;
                    // 跳过 ps 输出的表头行
                    if (index > 1) {
                        temp = WHITESPACE_PATTERN.split(line);
                        // Only nine-field rows are read, with field 1 as the pid and field 8 as
                        // the name. For example, a row whose last field is "myproc" and second
                        // field "1234" adds 1234. Other rows, and pids that fail to parse (caught
                        // below), are skipped.
                        if (temp != null && temp.length == 9) {
                            if (processName.equals(temp[8])) {
                                pids.add(Integer.valueOf(Integer.parseInt(temp[1])));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if(process!=null){
                try {
                    // exitValue throws IllegalThreadStateException while ps is still running,
                    // which is caught and leaves it alone; only an exited process with nonzero
                    // status is destroyed.
                    if (process.exitValue() != 0) {
                        process.destroy();
                    }
                } catch (IllegalThreadStateException e) {
                }
            }
        }

        // Ascending order, e.g. [530, 212] becomes [212, 530].
        Collections.sort(pids, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return i1 - i2;
            }
        });

        return pids;
    }

    /**
     * kill掉进程
     *
     * @param pid 进程id
     */
    public static final void kill(int pid) {
        try {
            // Errors here are swallowed so the shell kill -9 below still runs as a second attempt.
            android.os.Process.killProcess(pid);
        } catch (Exception e) {
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("kill -9 " + pid);
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            if(process!=null){
                try {
                    if (process.exitValue() != 0) {
                        process.destroy();
                    }
                } catch (IllegalThreadStateException e) {
                }
            }
        }

    }

}

/*
 * Holds a single static synchronized method whose body is empty.
 */
package update;

public class UpdateUtils {
    public synchronized static void updata(){
    }
}

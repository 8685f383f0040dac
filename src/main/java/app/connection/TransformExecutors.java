package app.connection;

import com.google.android.gms.internal.base.j_2;
import com.google.android.gms.internal.base.o_2;

import java.util.concurrent.ExecutorService;

import concurrent.NamedThreadFactory;

public final class TransformExecutors {

    /**
     * Created once at class load and shared by every caller, with threads supplied by a
     * NamedThreadFactory given "GAC_Transform".
     */
    private static final ExecutorService executor =
            j_2.zaa().zaa(new NamedThreadFactory("GAC_Transform"), o_2.a);

    public static ExecutorService getExecutor() {
        return executor;
    }

}

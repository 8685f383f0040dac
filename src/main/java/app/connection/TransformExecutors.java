package app.connection;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.internal.base.zao;

import java.util.concurrent.ExecutorService;

public final class TransformExecutors {

    /**
     * Created once at class load and shared by every caller, with threads supplied by a
     * NamedThreadFactory given "GAC_Transform".
     */
    private static final ExecutorService executor =
            zao.zaa().zac(new NamedThreadFactory("GAC_Transform"), 1); // 1: the priority setting the library gives its own GAC_Transform pool

    public static ExecutorService getExecutor() {
        return executor;
    }

}

package lex.mexicomusic.biz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. A bound client gets the service instance from
 * reference. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive.
 *
 * @param <T> type of the service.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}

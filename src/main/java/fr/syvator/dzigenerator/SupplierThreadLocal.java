/*
 * Adapts a Supplier to ThreadLocal: the first get on each thread calls the supplier and keeps its
 * result for that thread.
 */
package fr.syvator.dzigenerator;

import java.util.function.Supplier;

public final class SupplierThreadLocal extends ThreadLocal {
    public final Supplier initialValueSupplier;

    public SupplierThreadLocal(Supplier initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected Object initialValue() {
        return initialValueSupplier.get();
    }
}

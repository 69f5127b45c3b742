/*
 * A predicate over list positions that accepts every one, serving as the filter that keeps
 * everything.
 */
package net.dornedor.commons;

import net.dornedor.LambdaBase;
import net.dornedor.UnaryFunction;

/** True for every position of the download list. */
public final class AllItemsPredicate extends LambdaBase implements UnaryFunction<Integer, Boolean> {
    public static final AllItemsPredicate INSTANCE = new AllItemsPredicate();

    public AllItemsPredicate() {
        super(1);
    }

    @Override
    public Boolean invoke(Integer position) {
        // The position is never read, so even null gives true.
        return true;
    }
}

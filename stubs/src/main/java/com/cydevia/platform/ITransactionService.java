package com.cydevia.platform;

/**
 * Stand-in for the platform's transaction service.
 */
public interface ITransactionService {

    /** @return false while a transaction is open on the current thread */
    boolean canBeginTx();
}

package com.quanotra.SmartEco.Persistence.CrossPlatform;

/**
 * Implemented by items and safes that register with the store through addTransactionItem.
 */
interface TransactionableItem {

  // Execute all the pending writes and deletes in "one" go and clear the internal
  // cache back to square 1 (basically we are done with this transaction)
  void write();
  // Just undoes everything and clears cache
  void rollback();
  // Get item identifier
  String getSourceId();
}

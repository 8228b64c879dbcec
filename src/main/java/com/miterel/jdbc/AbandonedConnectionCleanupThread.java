package com.miterel.jdbc;

/**
 * Only its class loader is read: BlackListManager sets it as the monitor thread's context class
 * loader, and checkedShutdown compares the caller's against it.
 */
public class AbandonedConnectionCleanupThread
{
}

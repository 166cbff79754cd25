package ru.seltevo.common.worker;

/**
 * Создаёт контекст для каждого нового потока пула.
 */
public interface ThreadContextFactory<C extends ThreadContext>
{
	public C newThreadContext();
}

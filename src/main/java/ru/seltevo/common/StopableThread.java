package ru.seltevo.common;

/**
 * Поток с циклом while( working ), который останавливается через shutdown().
 */
public abstract class StopableThread
	extends Thread
{
	protected volatile boolean working = true;

	/**
	 * Прерывает и ожидание в sleep, чтобы поток не досыпал свой интервал.
	 */
	public void shutdown()
	{
		working = false;
		interrupt();
	}
}

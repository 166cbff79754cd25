package ru.seltevo.common.worker;

/**
 * Данные, которые поток пула держит для всех выполняемых им задач.
 */
public class ThreadContext
{
}

/*
 * Keeps one private instance, built lazily when InstanceHolder is first initialized.
 */
package com.mivorio.dev137436.app214722;

public final class Singleton
{
    private Singleton()
    {

    }

    static final class InstanceHolder
	{
       public static final Singleton INSTANCE = new Singleton(); 
    }
}

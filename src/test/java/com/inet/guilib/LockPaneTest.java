/*
 * Drives the worker classes the client uses. One test locks a frame with an atomic worker and
 * presses Escape while it runs. The other fills a pool with blocking workers, cancels it and
 * counts how many ever started.
 */
package com.inet.guilib;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs workers as the client does: locking a frame, waiting for them, and in a pool that is cancelled.
 */
public class LockPaneTest
{
    @Test
    public void escapeDoesNotCancelAnAtomicWorker() throws Exception
    {
        JFrame frame = new JFrame();
        AsyncCallback<String, Object> worker = new AsyncCallback<String, Object>()
        {
            @Override
            public String call() throws Exception
            {
                Thread.sleep( 800 );
                return "done";
            }
        };
        worker.setAtomic( true );
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait( () -> frame.setVisible( true ) );
        // Started with invokeLater so the test thread is not blocked and can send Escape while the
        // call is in progress.
        SwingUtilities.invokeLater( () -> {
            try
            {
                result[0] = LockPane.callAndWait( frame.getContentPane(), worker );
            }
            catch( Exception e )
            {
                result[0] = e;
            }
        } );
        // At about 300 ms the worker is still inside its 800 ms sleep, so Escape arrives while it
        // runs.
        Thread.sleep( 300 );
        SwingUtilities.invokeAndWait( () -> frame.getContentPane().dispatchEvent(
            new KeyEvent( frame.getContentPane(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED ) ) );
        // Polls up to 50 times at 100 ms; result stays null until callAndWait returns or throws.
        for( int i = 0; i < 50 && result[0] == null; i++ )
        {
            Thread.sleep( 100 );
        }
        SwingUtilities.invokeAndWait( () -> frame.dispose() );
        // An exception here instead of the worker's value would mean Escape cancelled it.
        assertEquals( "done", result[0] );
    }

    @Test
    public void cancelledPoolRunsNoQueuedWorker() throws Exception
    {
        CountDownLatch release = new CountDownLatch( 1 );
        AtomicInteger runs = new AtomicInteger();
        AsyncWorker<?, ?>[] workers = new AsyncWorker<?, ?>[11]; // one more than the pool's threads
        for( int i = 0; i < workers.length; i++ )
        {
            workers[i] = new AsyncCallback<Object, Object>( 0 )
            {
                @Override
                public Object call() throws Exception
                {
                    runs.incrementAndGet();
                    release.await();
                    return null;
                }
            };
        }
        WorkerPool pool = new WorkerPool( workers );
        pool.execute();
        // Waits up to five seconds until ten workers have started and are blocked on the latch.
        for( int i = 0; i < 50 && runs.get() < 10; i++ )
        {
            Thread.sleep( 100 );
        }
        // Cancels while the running workers block; the latch is released only afterwards. The
        // final pause gives a queued worker time to start if cancel had not stopped it.
        pool.cancel( true );
        Thread.sleep( 300 );
        release.countDown();
        Thread.sleep( 1000 );
        assertEquals( 10, runs.get() );
    }
}

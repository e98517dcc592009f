package com.inet.guilib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SwingWorker;

/**
 * A <code>WorkerPool</code> is a utility class that executes a list of {@link AsyncWorker}s.<br>
 * The workers are executed either concurrently or subsequently in the order of
 * their addition.<br>
 * The default execution type is concurrent (property
 * {@link WorkerPool#DEFAULT_POOL_EXECUTION_TYPE}).<br>
 * All worker pools share one static thread pool with 10 worker threads.<br>
 * If the pool fires an "unlock" event with the old value CANCEL, all remaining
 * workers are cancelled and removed from the pool.
 */
public class WorkerPool extends AsyncCallback<Object, Object> implements PropertyChangeListener {

  /**
   * This Executer is static for all worker pools, in order to restrict the total
   * number of executing threads.
   */
  private static ExecutorService executor;

  private static Logger logger = Logger.getLogger( "com.inet.guilib.WorkerPool" );

  /**
   * The default execution type are concurrently executed workers.
   */
  public final static boolean DEFAULT_POOL_EXECUTION_TYPE = true;

  /**
   * The internal List of workers.
   */
  private List<AsyncWorker<?, ?>> workers;

  private boolean concurrentExecution;

  /**
   * Call is still running.
   */
  private AtomicBoolean running = new AtomicBoolean( true );

  private boolean cancelByException;

  /**
   * Create a worker pool with the default execution type for the given workers.
   *
   * @param ar workers to execute
   */
  public WorkerPool( AsyncWorker<?, ?>... ar )
  {
    this( DEFAULT_POOL_EXECUTION_TYPE, ar );
  }

  /**
   * Create a worker pool for the given workers.<br>
   * The transmitted workers are added to the worker pool subsequently
   *
   * @param concurrentExecution Execution type for the workers. Concurrent executed, if true
   * @param ar workers to execute
   */
  public WorkerPool( boolean concurrentExecution, AsyncWorker<?, ?>... ar )
  {
    this.workers = Collections.synchronizedList( new LinkedList<AsyncWorker<?, ?>>() );
    this.concurrentExecution = concurrentExecution;
    if( ar != null ) {
      for( AsyncWorker<?, ?> worker : ar ) {
        addWorker( worker );
      }
    }
    // Only an unlock event whose old value is CANCEL reaches cancelWorkers; every other pool event
    // is ignored here.
    addPropertyChangeListener( new PropertyChangeListener() {

      /**
       * cancel the workers of this pool if the pool is cancelled
       */
      @Override
      public void propertyChange( PropertyChangeEvent evt )
      {
        if( PROPERTY_UNLOCK.equals( evt.getPropertyName() ) && evt.getOldValue() == State.CANCEL ) {
          cancelWorkers();
        }
      }
    } );
    // The static logger is the lock, so pools built on different threads still create only one
    // shared executor. With core and maximum both 10 and an unbounded queue, at most 10 threads
    // run and extra workers wait in the queue.
    synchronized( logger ) {

      if( executor == null ) {
        executor = new ThreadPoolExecutor( 10, 10, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>() );
      }
    }
  }

  @Override
  public final Void call() throws Exception
  {
    return isConcurrentExcecution() ? callConcurrently() : callSubsequently();
  }

  private final Void callConcurrently() throws Exception
  {
    if( logger.isLoggable( Level.FINE ) ) {
      logger.log( Level.FINE, "START Call WorkerPool (concurently) : {0} ", new Object[] {
          paramString() } );
    }
    // Each pass starts every PENDING worker and drops every DONE one. The call ends only after all
    // workers are DONE and removed.
    while( running.get() ) {
      // workers could be added at any time, therefore we iterate over a copy
      for( AsyncWorker<?, ?> worker : workers.toArray( new AsyncWorker<?, ?>[0] ) ) {
        switch( worker.getState() ) {
          case PENDING:
            executor.execute( worker );
            break;

          case DONE:
            workers.remove( worker );
            if( logger.isLoggable( Level.FINEST ) ) {
              logger.log( Level.FINEST, "remove Worker: {0} from WorkerPool: {1} ", new Object[] {
                  worker.paramString(), this } );
            }
            break;

          default:
            break;
        }
      }

      // nobody could change a running worker to PENDING
      synchronized( running ) {
        if( workers.isEmpty() ) {
          running.set( false );
        }
      }
      if( running.get() ) {
        synchronized( this ) {
          // Polls every 100 ms. The wait releases this monitor, and a notify on this pool ends the
          // wait early.
          this.wait( 100 );
        }
      }
    }
    if( logger.isLoggable( Level.FINE ) ) {
      logger.log( Level.FINE, "END Call WorkerPool (concurently) : {0} ", new Object[] {
          paramString() } );
    }
    return null;
  }

  private final Void callSubsequently() throws Exception
  {
    if( logger.isLoggable( Level.FINE ) ) {
      logger.log( Level.FINE, "START Call WorkerPool (subsequently) : {0} ", new Object[] {
          paramString() } );
    }
    while( running.get() ) {

      // Only the head of the list is looked at, so workers run one at a time in the order they
      // were added.
      if( !workers.isEmpty() ) {
        AsyncWorker<?, ?> worker = workers.get( 0 );
        switch( worker.getState() ) {
          case PENDING:
            executor.execute( worker );
            break;

          case DONE:
            workers.remove( worker );
            if( logger.isLoggable( Level.FINEST ) ) {
              logger.log( Level.FINEST, "remove Worker: {0} from WorkerPool: {1} ", new Object[] {
                  worker.paramString(), this } );
            }
            // Starts the next worker at once rather than on the next poll.
            if( !workers.isEmpty() ) {
              executor.execute( workers.get( 0 ) );
            }
            break;

          default:
            break;
        }
      }

      // nobody could change a running worker to PENDING
      synchronized( running ) {
        if( workers.isEmpty() ) {
          running.set( false );
        }
      }
      if( running.get() ) {
        synchronized( this ) {
          this.wait( 100 );
        }
      }
    }
    if( logger.isLoggable( Level.FINE ) ) {
      logger.log( Level.FINE, "END Call WorkerPool (subsequently) : {0} ", new Object[] {
          paramString() } );
    }
    return null;
  }

  /**
   * Add a worker only if it is in the state {@link SwingWorker.StateValue#PENDING}, otherwise throw an
   * {@link IllegalStateException}. The worker is added to the internal list if the pool is still running.
   *
   * @param worker to add
   * @return true if the worker could be added.
   */
  public boolean addWorker( AsyncWorker<?, ?> worker )
  {
    // This check comes before the running check, so a worker that is not PENDING throws even if
    // the pool has already finished.
    if( worker.getState() != SwingWorker.StateValue.PENDING ) {
      throw new IllegalStateException( "worker already executed! " );
    }
    synchronized( running ) {
      if( !running.get() || isDone() ) {
        return false;
      }
      workers.add( worker );
      // The pool listens to the worker so that propertyChange can see the worker's unlock events.
      worker.addPropertyChangeListener( this );
      if( logger.isLoggable( Level.FINEST ) ) {
        logger.log( Level.FINEST, "add Worker: {0} to WorkerPool: {1} ", new Object[] {
            worker.paramString(), this } );
      }
      return true;
    }
  }

  /**
   * Cancels this pool if a worker ended with an exception and cancel by exception is set.
   *
   * @param evt PropertyChangeEvent
   * @see javax.swing.SwingWorker#addPropertyChangeListener(PropertyChangeListener)
   */
  @Override
  public void propertyChange( PropertyChangeEvent evt )
  {
    if( logger.isLoggable( Level.FINEST ) ) {
      logger.log( Level.FINEST, "PropertyChange name={0} oldValue={1} newValue={2} WorkerPool: {3} ", new Object[] {
          evt.getPropertyName(), evt.getOldValue(), evt.getNewValue(), this } );
    }
    // Only a worker unlock with old value EXCEPTION counts, and only when cancelByException is
    // set; the whole pool is then cancelled.
    if( PROPERTY_UNLOCK.equals( evt.getPropertyName() ) && isCancelByException() && evt.getOldValue() == State.EXCEPTION ) {
      cancel( true );
    }
  }

  private void cancelWorkers()
  {
    if( logger.isLoggable( Level.INFO ) ) {
      logger.log( Level.INFO, "cancel WorkerPool: {0} ", new Object[] { this } );
    }
    // Removes finished workers as well, so the polling loop finds the list empty and ends. The
    // copy avoids changing the list while iterating it.
    synchronized( workers ) {
      for( AsyncWorker<?, ?> worker : workers.toArray( new AsyncWorker<?, ?>[0] ) ) {
        if( worker.getState() != SwingWorker.StateValue.DONE ) {
          // we cancel the worker
          worker.cancel( true );
        }
        workers.remove( worker );
      }
    }
  }

  public boolean isConcurrentExcecution()
  {
    return concurrentExecution;
  }

  /**
   * return false as default
   *
   * @return true if the WorkerPool should be cancelled by an exception
   * @see #setCancelByException(boolean)
   */
  public boolean isCancelByException()
  {
    return cancelByException;
  }

  /**
   * Set an new behavior of an exception of a main worker. The default behavior is false
   *
   * @param cancelByException if true, all Sub worker will be cancelled
   * @see #isCancelByException()
   */
  public void setCancelByException( boolean cancelByException )
  {
    this.cancelByException = cancelByException;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMessage()
  {
    // In sequential mode the head worker's message stands for the pool.
    AsyncWorker<?, ?> currWorker = currentWorker();
    if( currWorker != null ) {
      return currWorker.getMessage();
    }
    // Iterating a synchronized list needs a manual lock on the list itself.
    synchronized( workers ) {
      StringBuilder sb = new StringBuilder();
      if( !workers.isEmpty() ) {
        // Non-empty messages are joined with ", "; if there are none, the pool's own message is
        // used.
        for( AsyncWorker<?, ?> worker : workers ) {
          String msg = worker.getMessage();
          if( msg != null && msg.length() != 0 ) {
            if( sb.length() > 0 ) {
              sb.append( ", " );
            }
            sb.append( msg );
          }
        }
        if( sb.length() > 0 ) {
          return sb.toString();
        }
      }
    }
    return super.getMessage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DefaultBoundedRangeModel getProgressModel()
  {
    AsyncWorker<?, ?> currWorker = currentWorker();
    if( currWorker != null ) {
      return currWorker.getProgressModel();
    }
    // The pool's own model is set in place to the range 0..100. Only workers still in the list
    // count, so finished and removed workers no longer add to the average.
    DefaultBoundedRangeModel model = super.getProgressModel();
    synchronized( workers ) {
      model.setMinimum( 0 );
      model.setMaximum( 100 );
      if( !workers.isEmpty() ) {
        double value = 0;
        for( AsyncWorker<?, ?> worker : workers ) {
          DefaultBoundedRangeModel bmodel = worker.getProgressModel();
          // Each worker's fraction of its own range, e.g. 50 of 0..100 gives 0.5 and 10 of 0..10
          // gives 1.0. Their average 0.75 becomes 75.
          value += ( bmodel.getValue() - bmodel.getMinimum() )
              / ( (double)bmodel.getMaximum() - (double)bmodel.getMinimum() );
        }
        model.setValue( (int)Math.round( value / (double)workers.size() * 100 ) );
      } else {
        model.setValue( 0 );
      }
    }
    return model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType()
  {
    AsyncWorker<?, ?> currWorker = currentWorker();

    if( currWorker != null ) {
      return currWorker.getType();
    }
    // The pool is determinate if it is itself determinate or if any remaining worker is.
    if( super.getType() == Type.DETERMINATE ) {
      return Type.DETERMINATE;
    }
    synchronized( workers ) {
      if( !workers.isEmpty() ) {
        for( AsyncWorker<?, ?> worker : workers ) {
          if( worker.getType() == Type.DETERMINATE ) {
            return Type.DETERMINATE;
          }
        }
      }
    }
    return super.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAtomic()
  {
    AsyncWorker<?, ?> currWorker = currentWorker();

    if( currWorker != null ) {
      return currWorker.isAtomic();
    }
    return super.isAtomic();
  }

  private AsyncWorker<?, ?> currentWorker()
  {
    // Only sequential pools have a current worker, the head of the list. Concurrent pools return
    // null, so the getters fall back to aggregating all workers.
    if( !isConcurrentExcecution() ) {
      synchronized( workers ) {
        if( workers.isEmpty() ) {
          return null;
        }
        return workers.get( 0 );
      }
    }
    return null;
  }

}

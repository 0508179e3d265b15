package com.dranotia.util;

import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * A class that allows calls to be made internally in the order in which they occur.
 */

public class InternalThread
{
   boolean _active = true;
   final Object _sync = new Object();
   WorkerThread[] _threads;
   LinkedList _calls = new LinkedList();
   LinkedList[] _callsByThread;
   String _name;
   static boolean _outOfMemory = false;
   
   //----------------------------------------------------------------------------
   
   class WorkerThread extends java.lang.Thread
   {         
      boolean _busy;
      
      //-----------------------------------------------------------------------------
   
      public boolean isBusy()
      {
         return _busy;
      }

      //----------------------------------------------------------------------------
   
      private void setBusy(
         boolean busy
      )
      {
         _busy = busy;
      }

      //-----------------------------------------------------------------------------

      public WorkerThread(
         final Runnable target, 
         final String name
      )
      {
         super( target, name );
                  
         _busy = false;
      }

      //----------------------------------------------------------------------------
   }

   //----------------------------------------------------------------------------
   
   /**
    * Send the calls to the internal threads first-in-first-out. 
    * If there is a single internal thread and this is called on it, 
    * then the call is run immediately. 
    */
   
   public void makeCall(
      Runnable call 
   )
   {
      // With a single worker, a call made on that worker runs inline, since queueing it and then
      // waiting for it from the worker itself would deadlock. With several workers, calls are
      // always queued.
      if ( _threads.length > 1 || Thread.currentThread() != _threads[0] ) 
      {
         synchronized( _sync )
         {
            _calls.add( call );
            
            // Workers start lazily on the first queued call, inside the _sync lock so they are
            // created only once.
            createThreads();
                     
            _sync.notifyAll();  
         }
      }
      else
      {
         call.run();
      }
   }

   //----------------------------------------------------------------------------
   
   /**
    * Send the calls to the specified thread first-in-first-out. 
    * If this is called on the specified thread, 
    * then the call is run immediately. 
    */
   
   public void makeCall(
      Runnable call,
      int runIndex 
   )
   {
      if ( Thread.currentThread() != _threads[runIndex] ) 
      {
         synchronized( _sync )
         {
            _callsByThread[ runIndex ].add( call );
         
            createThreads();
                        
            _sync.notifyAll();  
         }
      }
      else
      {
         call.run();
      }
   }

   //----------------------------------------------------------------------------
   
   /**
    * Send the calls to the specified thread first-in-first-out. 
    * If this is called on the specified thread, then the call is run 
    * immediately unless the last parameter is true (i.e. alwaysQueue 
    * required). 
    */
   
   public void makeCall(
      Runnable call,
      int runIndex,
      boolean alwaysQueue      
   )
   {
      if ( Thread.currentThread() != _threads[runIndex] || alwaysQueue ) 
      {
         synchronized( _sync )
         {
            _callsByThread[ runIndex ].add( call );
         
            createThreads();
                        
            _sync.notifyAll();  
         }
      }
      else
      {
         call.run();
      }
   }

   //----------------------------------------------------------------------------
   
   /**
    * Send the calls to the internal threads last-in-first-out. 
    * If there is a single internal thread and this is called on it, 
    * then the call is run immediately. 
    */
   
   public void pushCall(
      Runnable call 
   )
   {
      if ( _threads.length > 1 || Thread.currentThread() != _threads[0] ) 
      {
         synchronized( _sync )
         {
            // Adding at index 0 puts this call ahead of everything already waiting.
            _calls.add( 0, call );
            
            createThreads();
                        
            _sync.notifyAll();  
         }
      }
      else
      {
         call.run();
      }
   }

   //----------------------------------------------------------------------------
   
   /**
    * Send the calls to the specified thread last-in-first-out. 
    * If this is called on the specified thread, 
    * then the call is run immediately. 
    */
   
   public void pushCall(
      Runnable call,
      int runIndex 
   )
   {
      if ( Thread.currentThread() != _threads[runIndex] ) 
      {
         synchronized( _sync )
         {
            _callsByThread[ runIndex ].add( 0, call );
         
            createThreads();
                        
            _sync.notifyAll();  
         }
      }
      else
      {
         call.run();
      }
   }

   //----------------------------------------------------------------------------
   
   /**
    * Stop the internal threads once the calls queued before this one have run.
    */

   public void shutDown()
   {
      makeCall(      
         new Runnable() 
         {
            public void run() 
            {
               // The flag is cleared on a worker, so calls queued earlier still run. Other idle
               // workers are woken so they see it too.
               synchronized( _sync )
               {
                  _active = false;
                  _sync.notifyAll();
               }
            }
         }
      );
   }

   //----------------------------------------------------------------------------

   public boolean isBusy(
      int index
   )
   {
      // Ensures the threads exist before one is read, since they are created only on first use.
      if (_threads[0] == null)
         createThreads();
      
      return _threads[ index ].isBusy();
   }
   
   //----------------------------------------------------------------------------
   
   /**
    * Blocks until the calls queued before this one have been executed 
    * internally, on the general queue and on each thread other than the 
    * calling one.
    */
   
   public void waitForPendingCalls()
   {
      final Runnable wakeUp =
         new Runnable()
         {
            public void run()
            {
               synchronized ( this )
               {
                  notifyAll();
               }
            }
         };    
      
      // The lock on wakeUp is taken before the call is queued, so the worker cannot notify before
      // this thread is waiting. The sole worker of a single-thread instance skips this wait,
      // since its call would run inline and notify before the wait.
      if ( _threads.length > 1 || Thread.currentThread() != _threads[0] )
      synchronized ( wakeUp )
      {
         makeCall( wakeUp );
                  
         try
         {
            wakeUp.wait();
         }
         catch ( InterruptedException ignore )
         {
         }
      }
      
      for( int i = 0; i < _threads.length; i++ )
      {
         // The calling thread's own queue is skipped, since waiting on itself would never return.
         if ( Thread.currentThread() != _threads[i] )
            synchronized ( wakeUp )
            {
               makeCall( wakeUp, i );
                  
               try
               {
                  wakeUp.wait();
               }
               catch ( InterruptedException ignore )
               {
               }
            }
      }     
   }
   
   //----------------------------------------------------------------------------
      
   private void createThreads()
   {
      if( _threads[0] == null )
      {
         for( int index = 0; index < _threads.length; index++ )
         {
            final int runIndex = index;
         
            _threads[ index ] = 
               new WorkerThread( 
                  new Runnable() 
                  {
                     public void run() 
                     {
                  
                        do
                        {
                           Runnable call = null;
      
                           synchronized( _sync )
                           {
                              // Get a thread-specific task if there is one ...
                              
                              if (_callsByThread[ runIndex ].size() > 0 )
                              {
                                 call = (Runnable)_callsByThread[ runIndex ].getFirst();
                                 // The queues are LinkedLists, so every read and removal happens
                                 // under _sync.
                                 _callsByThread[ runIndex ].remove( call );
                              }
                              
                              else
                              { 
                                 // Otherwise get a more general one ...
                                 
                                 if (_calls.size() > 0) 
                                 {
                                    call = (Runnable)_calls.getFirst();
               
                                    _calls.remove( call );
                                 }
                              }
                           }       
                                 
                           if (call != null)
                           {
                              try
                              {
                                 try  
                                 {
                                    // If the call throws, setBusy(false) is never reached and the
                                    // worker still reports busy.
                                    _threads[runIndex].setBusy( true );
                                    call.run();
                                    _threads[runIndex].setBusy( false );                           
                                 }
                                 catch ( OutOfMemoryError e )
                                 {
                                    try
                                    {
                                       // The static flag makes sure only one out-of-memory dialog
                                       // is shown across all instances. If the dialog itself
                                       // fails, the flag is cleared so a later error can try
                                       // again.
                                       if ( !_outOfMemory )
                                       {
                                          _outOfMemory = true;
                           
                                          final LabelResource res = LabelResourceManager.getLabelResource("Label");
                                       

                                          JOptionPane.showMessageDialog( 
                                             null,
                                             res.getString( "OutOfMemoryMessage" ),
                                             res.getString( "Error" ),
                                             JOptionPane.ERROR_MESSAGE 
                                          );         
                                       }
                                    }
                                    catch ( Throwable catchEvenThis )
                                    {
                                       _outOfMemory = false;
                                    }
                                    // The error is rethrown to the outer catch, which logs it; the
                                    // worker then keeps looping.
                                    throw e;
                                 }
                              }
                              catch (Throwable e)
                              {
                                 System.err.println( "Exception caught on " + _name + " thread:" );
                                 e.printStackTrace();
                              }
                           }
                           synchronized( _sync )
                           {
                              // Waits only when both of this worker's queues are empty, so a
                              // notify sent while the call was running is not lost.
                              if ( _active && _calls.size() == 0 && _callsByThread[ runIndex ].size() == 0 )
                              {
                                 try
                                 {
                                    _sync.wait();
                                 }
                                 catch( InterruptedException e )
                                 {
                                 }
                              }         
                           }
                        }
                        while (_active);
                     }
                  },
                  _name + ( _threads.length > 1 ? ( " " + ( index + 1 ) ) : "" )
               );  
          
            _threads[ index ].start();
         }    
      }
   }   
   //----------------------------------------------------------------------------
   
   public InternalThread( 
      String name 
   )
   {
      this( name, 1 );
   }
   
   //----------------------------------------------------------------------------
   
   public InternalThread( 
      String name,
      int count 
   )
   {
      _name = name;
      
      _threads = new WorkerThread[ count ];
      _callsByThread = new LinkedList[count];
      
      for (int i = 0; i < count; i++)
         _callsByThread[i] = new LinkedList();
   }
   
   //----------------------------------------------------------------------------
}

/*
 * Provides a lock shared by threads and processes, backed by an exclusive file lock on a file
 * named after the id in the app's files directory. lock and timedLock acquire it, and when the
 * owning thread already holds it they only raise a hold count. release must be called once per
 * successful acquisition and frees the file lock only on the last call. Threads of this process
 * wait on the object's monitor until release notifies them, while a lock held by another process
 * is polled every 10 ms.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

import com.elbedor.android.lib.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeoutException;

public class SocketLock {

    private File lockFile;
    private FileOutputStream lockStream;
    private FileLock lock;
    private Thread mLockingThread;
    /**
     * Number of nested acquisitions by mLockingThread; 0 when unlocked.
     */
    private long lockCount;

    public SocketLock (Context context, String id) {
        lockFile = new File(context.getFilesDir(), id + ".lock");
    }

    /**
     * Makes a single non-blocking attempt that fails if this object already holds the lock, even
     * for the same thread, so re-entry only works through timedLock or lock. On success the
     * calling thread becomes the owner with a count of 1.
     */
    public final synchronized void tryLock() throws IOException {
        if (lock != null) {
            throw new IOException("could not lock (locked in this process)");
        }
        
        lockFile.createNewFile();
        lockStream = new FileOutputStream(lockFile);
        try {
            lock = lockStream.getChannel().tryLock();
        }
        catch (Throwable t) {
            // ignore - e.g. an OverlappingFileLockException may be thrown here
        }
        // Closing the stream here keeps a failed attempt from leaving the file open.
        if (lock == null) {
            try {
                lockStream.close();
            }
            catch (IOException ie) {
                // not much we can do
            }
            throw new IOException("could not lock (locked in other process)");
        }
        else {
            mLockingThread = Thread.currentThread();
            lockCount = 1;
        }
    }

    /**
     * A timeout of zero or less means wait forever (deadline 0). Otherwise, for example, 500 ms
     * starting at time 1000 gives deadline 1500, and a TimeoutException is thrown once a loop pass
     * starts after 1500.
     */
    public final synchronized void timedLock(int timeoutInMillis) throws TimeoutException {
        boolean loggedInterProcessWaiting = false;
        long deadline = timeoutInMillis > 0 ? System.currentTimeMillis()+timeoutInMillis : 0;
        while (true) {
            long now = System.currentTimeMillis();
            if (deadline > 0 && now > deadline) {
                throw new TimeoutException("Timeout Expired");
            }
            // An interruption during sleep or wait is swallowed and the loop keeps trying.
            try {
                // When the lock is not held in this process, the call tries the file lock and, on
                // failure, polls again after 10 ms.
                if (lock == null) {
                    try {
                        tryLock();
                        Logger.v("SocketLock.timedLock", "Locked: "+lockFile.getName());
                        break;
                    } catch (IOException e) {
                        if (!loggedInterProcessWaiting) {
                            loggedInterProcessWaiting = true;
                            Logger.v("SocketLock.timedLock", "Waiting for lock (inter-process): "+lockFile.getName());
                        }
                        Thread.sleep(10, 0);
                    }
                }
                else {
                    // Re-entry by the owner only raises the count, for example from 1 to 2, which
                    // then needs two releases.
                    if (mLockingThread == Thread.currentThread()) {
                        ++lockCount;
                        break;
                    }
                    else {
                        Logger.v("SocketLock.timedLock", "Waiting for lock (intra-process): "+lockFile.getName());
                        if (deadline > 0) {
                            // wait gives up the monitor so the owning thread can enter release.
                            // After notifyAll or the timed wait, the loop checks the deadline and
                            // the lock again.
                            wait(deadline - now);
                        }
                        else {
                            wait();
                        }
                    }
                }
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
    }
    
    /**
     * Waits with no deadline, so the TimeoutException branch is not expected to run.
     */
    public final synchronized void lock() {
        try {
            timedLock(0);
        }
        catch (TimeoutException e) {
            throw new IllegalStateException("Timeout occurred for infinite wait?!", e);
        }
    }

    /**
     * Does nothing when no lock is held. Below the outermost level it only lowers the count. At
     * the outermost level it frees the file lock and closes the stream. It then resets ownership
     * even if the release threw, and wakes the threads waiting in timedLock.
     */
    public final synchronized void release() {
        if (lock != null) {
            if (lockCount == 1) {
                try {
                    lock.release();
                    Logger.v("SocketLock.release","Unlocked: "+lockFile.getName());
                    if (lockStream != null) {
                        try {
                            lockStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                } catch (IOException e) {
                    Logger.e("SocketLock.release","release failed",e);
                } finally {
                    lock = null;
                    lockStream = null;
                    mLockingThread = null;
                    lockCount = 0;
                    notifyAll();
                }
            }
            else {
                --lockCount;
            }
        }
    }
}

/*
 * Observable record of one file operation that holds a progress value and a success flag. Closing
 * it notifies its observers once with null, drops them, and asks the owning provider to clear the
 * operation.
 */
package com.renrinix.freeflight3.model;

public class FileOperation extends SuspendableObservable<FileOperation>
{
    protected final IProvider fileOpProvider;

    private boolean closed;
    private float progress;
    private boolean succeeded;

    public FileOperation(IProvider provider)
    {
        this.fileOpProvider = provider;
    }

    /**
     * Only the first call has an effect. doClose runs before the final notification, and
     * clearObservers runs after it, so no observer is called again.
     */
    public final void close()
    {
        if (!closed)
        {
            closed = true;
            doClose();
            notifyChange();
            clearObservers();
        }
    }

    /**
     * Subclasses may override this; with a null provider nothing is cleared.
     */
    protected void doClose()
    {
        if (fileOpProvider != null)
        {
            fileOpProvider.clearOperation(this);
        }
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Neither this setter nor setSucceeded calls notifyChange, so observers see the new value only
     * when some other code notifies them.
     */
    public void setProgress(float progress)
    {
        this.progress = progress;
    }

    public float getProgress()
    {
        return progress;
    }

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded)
    {
        this.succeeded = succeeded;
    }

    public interface IProvider
    {
        void clearOperation(FileOperation op);
    }
}

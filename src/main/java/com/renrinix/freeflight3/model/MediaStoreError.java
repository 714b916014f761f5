/*
 * Wraps a data transfer error code together with the provider its observers are registered on.
 * isSuccess is true only for the OK code.
 */
package com.renrinix.freeflight3.model;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;

public class MediaStoreError
{

    protected final ARDATATRANSFER_ERROR_ENUM concreteError;

    protected IProvider errorProvider;

    public MediaStoreError(IProvider provider, ARDATATRANSFER_ERROR_ENUM error)
    {
        this.errorProvider = provider;
        this.concreteError = error;
    }

    public boolean isSuccess()
    {
        return this.concreteError == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    }

    @Override
    public String toString()
    {
        // Prints the enum name followed by its numeric value.
        return concreteError.toString() + " code: " + concreteError.getValue();
    }

    public interface IProvider
    {
        void unregisterErrorObserver(IObserver<MediaStoreError> observer);
    }
}

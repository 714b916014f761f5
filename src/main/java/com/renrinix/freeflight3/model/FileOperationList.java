/*
 * ItemList of FileOperation entries that adds nothing beyond passing its arguments through.
 */
package com.renrinix.freeflight3.model;

public class FileOperationList extends ItemList<FileOperation>
{
    public FileOperationList(IProvider itemProvider, IObserver observer, FileOperation[] items)
    {
        super(itemProvider, observer, items);
    }
}

package com.renrinix.arsdk.argraphics;
public class ARTableViewDataSource extends android.widget.BaseAdapter {public int getCount(){return 0;} public Object getItem(int p){return null;} public long getItemId(int p){return 0;} public android.view.View getView(int p, android.view.View v, android.view.ViewGroup g){return null;}}

package com.quadarix.app.mono;

/**
 * Shows each entry of stringArrayList 1500 ms apart and then closes the dialog.
 */
class SyncLoader$1 implements Runnable {
  int index = 0;

  SyncLoader syncLoader;

  @Override
  public void run() {
    syncLoader.messageTextView.setText(syncLoader.stringArrayList.get(index));
    // With 3 entries, index goes 1, 2, then 0. So the last entry is shown and the dialog closes
    // right away. An empty list throws on get(0) before this line.
    index = ++index % syncLoader.stringArrayList.size();
    if(index == 0) {
      syncLoader.dismissDialog();
      return;
    }
    syncLoader.handler.postDelayed(this, 1500);
  }
}

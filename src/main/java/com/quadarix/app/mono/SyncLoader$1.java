package com.quadarix.app.mono;

/**
 * Shows each entry of stringArrayList 1500 ms apart and then closes the dialog.
 */
class SyncLoader$1 implements Runnable {
  int index = 0;

  SyncLoader syncLoader;

  @Override
  public void run() {
    if(index == syncLoader.stringArrayList.size()) {
      index = 0;
      syncLoader.dismissDialog();
      return;
    }
    syncLoader.messageTextView.setText(syncLoader.stringArrayList.get(index));
    // With 3 entries, index goes 1, 2, then 3. So the last entry is shown for 1500 ms and the
    // next run closes the dialog.
    index++;
    syncLoader.handler.postDelayed(this, 1500);
  }
}

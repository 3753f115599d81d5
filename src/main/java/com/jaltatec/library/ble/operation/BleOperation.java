/*
 * Runs BLE commands whose replies arrive as many packets, reassembling each reply and then moving
 * on. A ReadMassDataCmd pairs a command with an OnMassDataListener and either runs at once or
 * joins a single static FIFO queue in MassDataCmd. Only the queue head runs, posted to the main
 * looper and guarded by one shared timeout Runnable. receivedOnePacket stores each packet by
 * index. On the final packet it validates the reply, may queue a retry clone, and calls
 * queuedCmdExecuteSucceed to dequeue the head and start the next command. An optional transaction
 * tracks queued command IDs and fires a callback once all of them have left the queue.
 */
package com.jaltatec.library.ble.operation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.protocol.EMBleManager;
import com.jaltatec.library.utils.zhy.L;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class BleOperation {

  protected BleGoogleManager bleManager;

  protected Context mContext;

  public BleOperation(Context context, BleGoogleManager bleManager) {
    this.bleManager = bleManager;
    this.mContext = context;
  }

  /**
   * Sends the raw command bytes. ReadMassDataCmd.execute calls this, so it runs on the main thread
   * for queued commands.
   */
  protected abstract void writeCmd(byte[] cmd);

  /**
   * Read a large amount of data from ble mac, must be used with {@link OnMassDataListener}.
   */
  protected void writeCmdOfReadMassData(byte[] cmd, OnMassDataListener dataListener) {
    // Runs immediately with no queue and no timeout. A failed validation retries by executing a
    // clone directly.
    new ReadMassDataCmd(cmd, this, dataListener).execute();
  }

  protected void writeCmdOfReadMassDataInQueue(byte[] cmd, OnMassDataListener dataListener) {
    // Waits behind earlier queued commands. If the queue was empty, it starts at once with the 10
    // s read timeout.
    new ReadMassDataCmd(cmd, this, dataListener).addIntoQueue();
  }

  protected void writeCmdOfReadMassDataInTransaction(byte[] cmd, OnMassDataListener dataListener) {
    // Joins the queue and, if a transaction is open or still unfinished, its ID set.
    new ReadMassDataCmd(cmd, this, dataListener).addIntoTransaction();
  }

  public abstract static class OnMassDataListener {

    /**
     * Per-packet budgets used by getTimeoutMills. Larger transfers get a smaller budget per
     * packet.
     */
    private static final int ONE_PACKET_TIMEOUT_MILLS_10 = 100;
    private static final int ONE_PACKET_TIMEOUT_MILLS_100 = 80;
    private static final int ONE_PACKET_TIMEOUT_MILLS_1000 = 40;
    private static final int ONE_PACKET_TIMEOUT_MILLS_5000 = 30;
    private static final int ONE_PACKET_TIMEOUT_MILLS_ELSE = 20;
    /**
     * Static: holds the listener of the command most recently executed, whether queued or not.
     */
    private static OnMassDataListener notifyingMassDataListener;
    protected int packetAmount;
    protected int packetIndex;
    protected int receivedPacketsCount = 0;

    /**
     * Keyed by packet index, so a repeated index overwrites the earlier payload. SparseArray keeps
     * keys sorted.
     */
    private SparseArray<byte[]> allPacketsMap = new SparseArray<byte[]>();
    private EMBleManager.IDataListener dataCallback;
    private ReadMassDataCmd massCmd;

    public OnMassDataListener setDataCallback(EMBleManager.IDataListener callback) {
      this.dataCallback = callback;
      return this;
    }

    public EMBleManager.IDataListener getDataCallback() {
      if (L.isDebug && dataCallback == null) {
        L.w("data callback is null !");
      }
      return dataCallback;
    }

    protected abstract int getPacketAmount(byte[] packet);

    protected abstract int getPacketIndex(byte[] packet);

    protected abstract byte[] getWorkData(byte[] packet);

    protected abstract boolean isTransferFinished(byte[] packet);

    /**
     * Receives only the packet that ended the transfer, not the collected map.
     */
    protected abstract boolean validateData(byte[] packets);

    protected abstract void allPacketsReceived(SparseArray<byte[]> allPackets);

    /**
     * Indicates whether need set accurate timeout for this listener. See {@link #getTimeoutMills(int)}.
     */
    protected boolean shouldSetAccurateTimeout() {
      return true;
    }

    public void setMassCmd(ReadMassDataCmd massCmd) {
      this.massCmd = massCmd;
    }

    public static OnMassDataListener getNotifyingMassDataListener() {
      return notifyingMassDataListener;
    }

    public static void setNotifyingMassDataListener(OnMassDataListener listener) {
      notifyingMassDataListener = listener;
    }

    /**
     * Resets per-transfer state so the same listener instance can take a new transfer. A retry
     * clone shares this listener.
     */
    public void cleanUp() {
      receivedPacketsCount = 0;
      allPacketsMap.clear();
    }

    /**
     * Example: 50 packets falls in the ≤100 band, giving 80 × 2 × 50 = 8000 ms. For 3 packets it
     * is 100 × 2 × 3 = 600 ms, and for 6000 packets 20 × 2 × 6000 = 240000 ms.
     */
    private int getTimeoutMills(int packetAmount) {
      int onePacketTimeout = ONE_PACKET_TIMEOUT_MILLS_ELSE;
      if (packetAmount <= 10) {
        onePacketTimeout = ONE_PACKET_TIMEOUT_MILLS_10;
      } else if (packetAmount <= 100) {
        onePacketTimeout = ONE_PACKET_TIMEOUT_MILLS_100;
      } else if (packetAmount <= 1000) {
        onePacketTimeout = ONE_PACKET_TIMEOUT_MILLS_1000;
      } else if (packetAmount <= 5000) {
        onePacketTimeout = ONE_PACKET_TIMEOUT_MILLS_5000;
      }
      return onePacketTimeout * 2 * packetAmount;
    }

    public void receivedOnePacket(byte[] packet) {
      receivedPacketsCount++;
      packetIndex = getPacketIndex(packet);
      packetAmount = getPacketAmount(packet);

      // On the first packet of a queued command, its default timeout is swapped for one sized
      // from the packet count. Both helpers act on the single shared timeout Runnable, which
      // belongs to the queue head, so a read that is not queued leaves it alone.
      if (receivedPacketsCount == 1 && shouldSetAccurateTimeout() && massCmd != null && massCmd.isInQueue) {
        int timeoutMills = getTimeoutMills(packetAmount);
        MassDataCmd.removeTimeoutCallback();
        MassDataCmd.addTimeoutCallback(timeoutMills);
        if (L.isDebug) {
          L.i("remove default timeout, add timeout=%d, packetAmount=%d, cmdId=%d, listener=%s", timeoutMills, packetAmount,
              massCmd.cmdId, getClass());
        }
      }

      allPacketsMap.put(packetIndex, getWorkData(packet));
      // Order matters here. The timeout is cancelled first so it cannot fire and dequeue
      // mid-completion. Any retry is queued before the head is removed. cleanUp runs last.
      if (isTransferFinished(packet)) {
        if (massCmd != null && massCmd.isInQueue) {
          MassDataCmd.removeTimeoutCallback();
        }
        if (validateData(packet)) {
          if (L.isDebug) {
            L.i("all packet received, listener=%s, packetAmount=%d", OnMassDataListener.this.getClass(), packetAmount);
          }

          allPacketsReceived(allPacketsMap);
        } else {
          if (L.isDebug) {
            if (massCmd != null && massCmd.isInQueue) {
              L.w("lost packet(packetAmount=%d, packetIndex=%d, receivedPacketsCount=%d), listener=%s in queue, simply let the cmd succeed, so can continue"
                      + " execute next cmd",
                      packetAmount, packetIndex, receivedPacketsCount, OnMassDataListener.this.getClass());
            } else {
              L.w("lost packet(packetAmount=%d, packetIndex=%d, receivedPacketsCount=%d), listener=%s not in queue", packetAmount,
                  packetIndex, receivedPacketsCount, OnMassDataListener.this.getClass());
            }
          }

          // Retrying appends a clone behind the current head. queuedCmdExecuteSucceed below then
          // removes the head, so the clone runs when its turn comes.
          if (massCmd != null) {
            massCmd.retryMassDataCmd();
          }
        }
        cleanUp();

        if (massCmd != null && massCmd.isInQueue) {
          if (L.isDebug) {
            L.d("listener=%s is in mass data queue, will call method MassDataCmd.queuedCmdExecuteSucceed()",
                OnMassDataListener.this.getClass());
          }
          MassDataCmd.queuedCmdExecuteSucceed();
        }
      }
    }
  }

  /**
   * Owns the static command queue, the shared timeout and the transaction state. All of it is
   * static, so there is one queue per process.
   */
  public static abstract class MassDataCmd implements Cloneable {

    public static final int MASS_CMD_TIMEOUT_MILLIS = 120 * 1000;

    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    /**
     * Guarded by its own monitor in addIntoQueue, addIntoTransaction and queuedCmdExecuteSucceed.
     * The timeout Runnable reads it without the lock.
     */
    private static final Queue<MassDataCmd> massDataCmdQueue = new LinkedList<MassDataCmd>();

    /**
     * Bound to the main looper, so execute and the timeout both run on the main thread whichever
     * thread queued the command.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static int globalCmdId = 0;

    public abstract void execute();

    public MassDataCmd() {
      cmdId = generateCmdId();
    }

    protected int timeoutMillis;

    public MassDataCmd(int timeoutMillis) {
      this();
      this.timeoutMillis = timeoutMillis;
    }

    public static int generateCmdId() {
      return ++globalCmdId;
    }

    public int getTimeoutMillis() {
      // Zero means unset and falls back to 120 s. ReadMassDataCmd always sets 10 s or the value it
      // was given.
      return timeoutMillis != 0 ? timeoutMillis : MASS_CMD_TIMEOUT_MILLIS;
    }

    /**
     * Treats a timeout as completion. The head may first queue a retry clone, which lands behind
     * it. queuedCmdExecuteSucceed then drops the head and starts the next command, so one silent
     * device cannot stall the queue.
     */
    private static Runnable onMassDataCmdTimeout = new Runnable() {
      @Override
      public void run() {
        if (massDataCmdQueue.size() > 0) {
          MassDataCmd cmd = massDataCmdQueue.element();
          if (L.isDebug) {
            L.e("mass data cmd timeout cmd=%s, listener=%s", cmd.getClass(), cmd.getListenerClass());
          }
          cmd.retryMassDataCmd();
        } else {
          if (L.isDebug) {
            L.e("mass data cmd execute timeout, and cmd queue size=0");
          }
        }

        if (L.isDebug) {
          L.e("cmd timeout, simply let the cmd succeed, so can continue execute next cmd");
        }
        queuedCmdExecuteSucceed();
      }
    };
    int cmdId;
    protected boolean isInQueue;
    protected boolean isInTransaction;

    public int getCmdId() {
      return cmdId;
    }

    /**
     * Resets the IDs, the queue and the transaction, and cancels a pending timeout.
     * notifyingMassDataListener is left as is.
     */
    public static void cleanUp() {
      globalCmdId = 0;
      massDataCmdQueue.clear();
      transactionCmdIds = null;
      transactionCallback = null;
      isTransactionBegan = false;
      removeTimeoutCallback();
    }

    /**
     * Throws while a transaction is open or its IDs are still pending, because transactionCmdIds
     * is set to null only in finishTransaction and cleanUp.
     */
    public static void beginTransaction() {
      if (isTransactionBegan || transactionCmdIds != null) {
        throw new UnsupportedOperationException("Only support one transaction yet.");
      }
      if (L.isDebug) {
        L.i("begin mass data cmd transaction");
      }
      isTransactionBegan = true;
      transactionCmdIds = new HashSet<Integer>();
    }

    /**
     * The callback fires when the last member command leaves the queue, or here if none is left.
     */
    public static void endTransaction(MassDataCmdCallback cb) {
      // After this, new addIntoQueue calls no longer join, but addIntoTransaction still does until
      // the set empties. A retry with isInTransaction set adds its new ID, so the transaction
      // waits for it.
      isTransactionBegan = false;
      transactionCallback = cb;
      if (L.isDebug) {
        L.i("end mass data cmd transaction, cmdIds=%s", transactionCmdIds);
      }
      if (transactionCmdIds != null && transactionCmdIds.size() == 0) {
        finishTransaction();
      }
    }

    private static void finishTransaction() {
      if (L.isDebug) {
        L.i("mass data cmd transaction finished");
      }
      transactionCmdIds = null;
      if (transactionCallback != null) {
        transactionCallback.onTransactionFinish();
      }
    }

    private static MassDataCmdCallback transactionCallback;
    private static boolean isTransactionBegan;

    public void addIntoTransaction() {
      addIntoQueue();
      // addIntoQueue may already have recorded the ID while the transaction was open. The Set
      // ignores the duplicate. The lock keeps the head from being dequeued before its ID is
      // recorded.
      synchronized (massDataCmdQueue) {
        if (transactionCmdIds != null) {
          addIntoTransactionImpl();
        }
      }
    }

    private void addIntoTransactionImpl() {
      transactionCmdIds.add(cmdId);
      isInTransaction = true;
      if (L.isDebug) {
        L.i("mass data cmd(cmdId=%d) added into transaction", cmdId);
      }
    }

    public void addIntoQueue() {
      synchronized (massDataCmdQueue) {
        massDataCmdQueue.add(this);
        isInQueue = true;
        if (L.isDebug) {
          L.i("addMassDataCmd2Queue: cmdId=%d, cmd=%s, size=%d", cmdId, getClass(), massDataCmdQueue.size());
        }

        if (isTransactionBegan) {
          addIntoTransactionImpl();
        }

        // Only the first command is started here. Later ones start from queuedCmdExecuteSucceed
        // when the head leaves.
        if (massDataCmdQueue.size() == 1) {
          executeFirstCmdInQueue();
        }
      }
    }

    /**
     * Returns null for commands that are not ReadMassDataCmd. Used only in log messages.
     */
    public Class getListenerClass() {
      Class clazz = null;
      if (this instanceof ReadMassDataCmd) {
        clazz = ((ReadMassDataCmd) this).getMassDataListener().getClass();
      } else {
        if (L.isDebug) {
          L.w("cmd class =%s, not kindof ReadMassDataCmd, no listener", getClass());
        }
      }
      return clazz;
    }

    private static Set<Integer> transactionCmdIds;

    public static void queuedCmdExecuteSucceed() {
      synchronized (massDataCmdQueue) {
        if (massDataCmdQueue.size() == 0) {
          if (L.isDebug) {
            L.w("Illegal State:cmd execute succeed ,but massDataCmdQueue size=0 before remove the cmd !!!!!!!!!");
          }
        } else {

          MassDataCmd cmd = massDataCmdQueue.element();
          // Assumes the head is the command that just finished. Any caller, whether the listener
          // or the timeout, removes whatever is at the head.
          massDataCmdQueue.remove();

          if (L.isDebug) {
            L.i("mass data cmd(id=%d) execute succeed, listener=%s, left cmd size=%d", cmd.getCmdId(), cmd.getListenerClass(), massDataCmdQueue.size());
          }

          if (transactionCmdIds != null) {
            transactionCmdIds.remove(cmd.getCmdId());
            // While the transaction is still open, more commands may join it: endTransaction
            // finishes it then.
            if (transactionCmdIds.size() == 0 && !isTransactionBegan) {
              finishTransaction();
            }
          }

          if (massDataCmdQueue.size() > 0) {
            executeFirstCmdInQueue();
          }
        }
      }

    }

    /**
     * Callers hold the queue lock and have checked the queue is non-empty, since element() throws
     * on an empty queue. The timeout starts when the command is posted, not when it runs.
     */
    private static void executeFirstCmdInQueue() {
      final MassDataCmd cmd = massDataCmdQueue.element();

      if (L.isDebug) {
        L.i("exec mass data cmd(id=%d), listener=%s, default timeout=%d second", cmd.getCmdId(), cmd.getListenerClass(),
            cmd.getTimeoutMillis() / 1000);
      }

      mHandler.post(new Runnable() {
        @Override
        public void run() {
          cmd.execute();
        }
      });
      addTimeoutCallback(cmd.getTimeoutMillis());
    }

    /**
     * Both methods act on the one shared Runnable. Removing it cancels the timeout of whichever
     * command is at the head.
     */
    public static void addTimeoutCallback(int timeout) {
      mHandler.postDelayed(onMassDataCmdTimeout, timeout);
    }

    public static void removeTimeoutCallback() {
      mHandler.removeCallbacks(onMassDataCmdTimeout);
    }

    /**
     * No retry by default. ReadMassDataCmd overrides this.
     */
    public void retryMassDataCmd() {
    }

  }

  /**
   * Its constructors implicitly call MassDataCmd(), so each instance gets a fresh cmdId.
   */
  public static class ReadMassDataCmd extends MassDataCmd {

    private static final int READ_MASS_CMD_TIMEOUT_MILLIS = 10 * 1000;

    private byte[] cmd;
    private BleOperation bleOperation;
    private OnMassDataListener massDataListener;
    /**
     * Example with the default 1: the first execute makes execCount 1, and 1 − 1 = 0 allows a
     * retry. The clone copies execCount, runs to 2, and 1 − 2 < 0 stops further retries.
     */
    private int failedRetryCount = 1;

    private int execCount;

    public ReadMassDataCmd(byte[] cmd, BleOperation bleOperation, OnMassDataListener massDataListener) {
      this.cmd = cmd;
      this.bleOperation = bleOperation;
      this.massDataListener = massDataListener;
      timeoutMillis = READ_MASS_CMD_TIMEOUT_MILLIS;
    }

    public ReadMassDataCmd(byte[] cmd, BleOperation bleOperation, OnMassDataListener massDataListener, int failedRetryCount) {
      this(cmd, bleOperation, massDataListener);
      this.failedRetryCount = failedRetryCount;
    }

    public ReadMassDataCmd(byte[] cmd, int timeoutMillis, BleOperation bleOperation, OnMassDataListener massDataListener) {
      this(cmd, bleOperation, massDataListener);
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void execute() {
      OnMassDataListener.setNotifyingMassDataListener(massDataListener);
      massDataListener.setMassCmd(this);
      // The listener and the notifying slot are set before writing, so they are in place for the
      // packets that follow.
      bleOperation.writeCmd(cmd);
      execCount++;
    }

    public boolean shouldRetry() {
      return failedRetryCount - execCount >= 0;
    }

    @Override
    public void retryMassDataCmd() {
      if (shouldRetry()) {
        ReadMassDataCmd retryMassCmd = buildRetryMassCmd(this);
        if (retryMassCmd != null) {
          if (L.isDebug) {
            L.w("listerner=%s will try again, old cmdId=%d, new cmdId=%d", getMassDataListener().getClass(), cmdId, retryMassCmd.cmdId);
          }

          // The clone copies isInQueue and isInTransaction, so a retry goes back the same way the
          // original came, or runs directly if it was never queued.
          if (retryMassCmd.isInTransaction) {
            retryMassCmd.addIntoTransaction();
          } else if (retryMassCmd.isInQueue) {
            retryMassCmd.addIntoQueue();
          } else {
            retryMassCmd.execute();
          }
        }
      }
    }

    private ReadMassDataCmd buildRetryMassCmd(ReadMassDataCmd readMassDataCmd) {
      ReadMassDataCmd retry = null;
      try {
        // Object.clone is shallow: the retry shares the cmd bytes, the BleOperation and the
        // listener with the original, and copies its flags and execCount.
        retry = (ReadMassDataCmd) readMassDataCmd.clone();
        retry.cmdId = generateCmdId();
        retry.massDataListener.cleanUp();
      } catch (CloneNotSupportedException e) {
        // If cloning throws, the method returns null and retryMassDataCmd skips the retry.
        e.printStackTrace();
      }
      return retry;
    }

    public byte[] getCmd() {
      return cmd;
    }

    public OnMassDataListener getMassDataListener() {
      return massDataListener;
    }

    public BleOperation getBleOperation() {
      return bleOperation;
    }
  }

  public BleGoogleManager getBleManager() {
    return bleManager;
  }

  public interface MassDataCmdCallback {

    void onTransactionFinish();

  }

}

/*
 * Serializes camera commands through one FIFO queue, so only a single command is with the
 * CameraClient at a time, and routes each reply back to the listener of the request that caused
 * it. The public request methods wrap a command in a Message, with what selecting the client call,
 * arg2 the code echoed to the listener and arg1 or obj carrying parameters, and then enqueue it.
 * Replies arrive on handler through messenger: the finished head request is dequeued, the next one
 * is dispatched, and then the listener is notified. File-list replies come through fileCallback
 * instead. attach creates the client and sends any waiting head request, while reset stops the
 * client and drops every pending request.
 */
package com.dalrorio.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

class UsbCameraProvider implements CameraFactory.CameraController {

  /**
   * Created on the first getInstance call.
   */
  private static UsbCameraProvider instance;
  /**
   * Null until attach and after reset; while it is null, requests stay queued but are not sent.
   */
  private CameraClient client;
  /**
   * The head is the request currently with the camera, and it stays at the head until its reply
   * removes it.
   */
  private Queue<CameraRequest> queue = new LinkedList<>();
  /**
   * The file-list reply bypasses handler, so the head request is removed here and its listener,
   * taken from msg.obj, is called before the next request is sent.
   */
  private CameraClient.FileListCallback fileCallback = new CameraClient.FileListCallback() {
    @Override
    public void onFileList(String[] result) {
      // Assumes the head is the what-11 request that requestFileList queued.
      CameraRequest request = dequeue();
      if (request != null) {
        ((CameraClient.FileListCallback) request.message.obj).onFileList(result);
      } else {
        Log.e("NovatekCommand", "Exception! no message found in GetMediaFileCallback");
      }
      // continue next
      CameraRequest nextRequest = queue.peek();
      if (nextRequest != null) {
        Log.i("NovatekCommand", "next msg:" + nextRequest.message.what);
        dispatch(nextRequest);
      }
    }
  };
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs it, which is the
   * thread making the first getInstance call.
   */
  private Handler handler = new Handler() {
    private void handleResult(Message msg, CameraRequest request) {
      if (request == null) {
        Log.e("NovatekCommand", "Exception! no message found in queue");
        return;
      }
      // 100 means success; any other status is reported to the listener as 101 with a null
      // payload.
      if (msg.arg2 == 100) {
        if (request.listener != null) {
          request.listener.onResult(request.message.arg2,100, msg.obj);
        }
      } else {
        handleError(request);
      }
    }

    private void handleError(CameraRequest request) {
      if (request.listener != null) {
        request.listener.onResult(request.message.arg2,101, null);
      } else {
        Log.w("NovatekCommand", "no callback,error callback abort");
      }
    }

    // Enqueues the opposite action, keeping arg2 27 and the same listener, so the toggle's final
    // outcome returns through handleRecordResult. Because the state reply was already dequeued,
    // the new request waits behind anything queued in the meantime, or is sent at once if the
    // queue is empty.
    private void retryRecord(CameraRequest request, Boolean recording) {
      CameraRequest newRequest;
      if (recording) {
        // recording: stop it
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg2 = 27;
        newRequest = new CameraRequest(msg, request.listener);
      } else {
        // not recording: start it
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg2 = 27;
        newRequest = new CameraRequest(msg, request.listener);
      }
      enqueue(newRequest);
    }

    private void handleRecordResult(Message msg, CameraRequest request) {
      if (request == null) {
        Log.e("NovatekCommand", "Exception! no message found in queue");
        return;
      }
      // arg2 27 marks the toggle begun by toggleRecord. Plain start or stop requests (arg2 3 or 4)
      // are passed on as ordinary results.
      if (request.message.arg2 == 27) {
        if (msg.arg2 == 100) {
          if (request.listener != null) {
            // true when recording was started
            Boolean value = msg.arg1 == 3;
            request.listener.onResult(request.message.arg2,100, value);
          }
        } else {
          handleError(request);
        }

      } else {

        handleResult(msg, request);
      }
    }

    @Override
    public void handleMessage(Message msg) {
      Log.i("NovatekCommand", "receive msg:" + msg.toString());
      // Any other what is ignored without touching the queue.
      if (msg.what != 1) {
        Log.e("NovatekCommand", "Should never receive other message");
        return;
      }
      // The finished request is removed and the next one sent before the listener runs, so the
      // camera is not idle while listeners work; a listener that enqueues a request only appends
      // it unless the queue is now empty.
      CameraRequest request = dequeue();

      CameraRequest nextRequest = queue.peek();
      if (nextRequest != null) {
        Log.i("NovatekCommand", "next msg:" + nextRequest.message.what);
        dispatch(nextRequest);
      }

      // arg1 picks how the payload is checked; a code with no case below still consumed the head
      // request above but notifies nobody.
      switch (msg.arg1) {
        case 1:
        case 6:
        case 9:
        case 10:
        case 12:
        case 13:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 24:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 36:
        case 37:
        case 38:
        case 39:
          handleResult(msg, request);
          break;
        case 3:
        case 4:
          handleRecordResult(msg, request);
          break;
        case 5:
          if (request == null) {
            Log.e("NovatekCommand",
                "Exception! REQUEST_TYPE_IS_RECORDING no message found in queue");
            return;
          }
          if (msg.arg2 == 100) {
            if (request.listener != null) {
              // The payload must be a numeric string, and any value above zero counts as
              // recording; for example, "1" on a toggle enqueues a stop.
              int state = Integer.parseInt((String) msg.obj);
              // toggle request: stop when recording, start otherwise
              if (request.message.arg2 == 27) {
                retryRecord(request, state > 0);
              } else {
                // A plain state request receives the int directly instead of starting a toggle.
                request.listener.onResult(request.message.arg2,100, state);
              }
            }
          } else {
            handleError(request);
          }
          break;
        case 8:
          if (request == null) {
            Log.e("NovatekCommand",
                "Exception! REQUEST_GET_VERSION no message found in queue");
            return;
          }
          if (msg.arg2 == 100) {
            if (request.listener != null) {
              // On a type mismatch only a log line is written, and neither the result nor the
              // error callback runs.
              if (!(msg.obj instanceof ElanVersion)) {
                Log.e("NovatekCommand", "msg.obj is not ElanVersion");
                return;
              }
              request.listener.onResult(request.message.arg2,100, msg.obj);
            }
          } else {
            handleError(request);
          }
          break;
        case 14:
          if (request == null) {
            Log.e("NovatekCommand",
                "Exception! REQUEST_GET_FLIGHT_STATUS no message found in queue");
            return;
          }
          if (msg.arg2 == 100) {
            if (request.listener != null) {
              if (!(msg.obj instanceof CameraClient.FlightStatus)) {
                Log.e("NovatekCommand", "msg.obj is not FlightStatus");
                return;
              }
              request.listener.onResult(request.message.arg2,100, msg.obj);
            }
          } else {
            handleError(request);
          }
          break;
        // These four reply kinds all carry a TrimOffset payload.
        case 20:
        case 25:
        case 26:
        case 28:
          if (request == null) {
            Log.e("NovatekCommand",
                "Exception! REQUEST_GET_TRIM no message found in queue");
            return;
          }
          if (msg.arg2 == 100) {
            if (request.listener != null) {
              if (!(msg.obj instanceof CameraClient.TrimOffset)) {
                Log.e("NovatekCommand", "msg.obj is not TrimOffset");
                return;
              }
              request.listener.onResult(request.message.arg2,100, msg.obj);
            }
          } else {
            handleError(request);
          }
          break;
        default:
          break;
      }

    }
  };
  /**
   * Given to every client call so that replies come back as Messages handled on handler's thread.
   */
  private Messenger messenger = new Messenger(handler);

  private UsbCameraProvider() {}

  private void enqueue(CameraRequest request) {
    // Only a request that lands in an empty queue is sent from here; later ones are sent when the
    // reply to the request ahead of them arrives.
    if (queue.peek() == null) {  // empty queue
      queue.add(request);
      dispatch(request);
    } else {
      queue.add(request);
    }
    Log.i("NovatekCommand", "enqueue: " + request.toString());
  }

  public static UsbCameraProvider getInstance() {
    if (instance == null) {
      instance = new UsbCameraProvider();
    }
    return instance;
  }

  /**
   * Sends the request without removing it from the queue; removal happens when the reply arrives.
   */
  private void dispatch(CameraRequest request) {
    // The request remains at the head, and attach sends it once a client exists.
    if (client == null) {
      Log.e("NovatekCommand", "Command has been stopped");
      return;
    }
    Log.i("NovatekCommand", "send cmd :" + request.message.what);
    switch (request.message.what) {
      case 1:
        client.takePhoto(messenger, request.message.arg1);
        break;
      case 3:
        client.startRecord(messenger);
        break;
      case 4:
        client.stopRecord(messenger);
        break;
      case 5:
        client.requestRecordTime(messenger);
        break;
      case 6:
        client.setCameraMode(messenger, request.message.arg1);
        break;
      case 8:
        client.requestVersions(messenger);
        break;
      case 9:
        client.requestFreeSpace(messenger);
        break;
      case 10:
        client.requestBatteryLevel(messenger);
        break;
      case 11:
        // This command alone replies through fileCallback rather than messenger.
        client.requestFileList(fileCallback);
        break;
      case 12:
        client.deleteFile(messenger, (String) request.message.obj);
        break;
      case 13:
        client.formatSdCard(messenger);
        break;
      case 14:
        client.requestFlightStatus(messenger);
        break;
      case 15:
        client.recoverFile(messenger, (String) request.message.obj);
        break;
      case 16:
        client.sendControlCommand(messenger);
        break;
      case 17:
        client.requestSerialNumber(messenger);
        break;
      case 18:
        client.setStepCalibration(messenger, request.message.arg1);
        break;
      case 19:
        client.requestBatteryState(messenger);
        break;
      case 20:
        client.requestTrim(messenger);
        break;
      case 21:
        client.setStringParam(messenger, (String) request.message.obj);
        break;
      case 22:
        client.setDate(messenger);
        break;
      case 23:
        client.setTime(messenger);
        break;
      case 24:
        client.requestStringOption(messenger, (String) request.message.obj);
        break;
      case 25:
        client.resetPosition(messenger);
        break;
      case 26:
        client.requestPosition(messenger);
        break;
      case 28:
        client.sendCalibration((String) request.message.obj, messenger);
        break;
      case 29:
        client.startCameraUpdate(messenger);
        break;
      case 30:
        client.startFcOpUpdate(messenger);
        break;
      case 31:
        client.powerOff(messenger);
        break;
      case 32:
        client.sendAction(messenger);
        break;
      case 33:
        client.requestRecordingState(messenger);
        break;
      case 34:
        client.requestHealth(messenger);
        break;
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        // Commands 35–39 pass both arg2 and arg1 through, for example arg1 301 from
        // requestFcType.
        client.sendCommand((String) request.message.obj, messenger,
            request.message.arg2, request.message.arg1);
        break;

      default:
        break;
    }
  }

  /**
   * The peek serves only the log line, and poll removes the head or returns null when the queue is
   * empty.
   */
  private CameraRequest dequeue() {
    CameraRequest request = queue.peek();
    if (request != null) {
      Log.i("NovatekCommand", "dequeue: " + request.toString());
    } else {
      Log.i("NovatekCommand", "dequeue:  null");
    }
    return queue.poll();
  }

  @Override
  public void reset() {
    if (client != null) {
      // Clearing the queue afterwards means listeners of pending requests are never called.
      client.stopWorker();
      client = null;
    }
    queue.clear();
  }

  @Override
  public void attach(Context context) {
    // An existing client is kept, so a second attach does not replace it. A new one sends the
    // head request that was queued while there was no client.
    if (client == null) {
      client = CameraClient.create(context, 100);
      if (queue.peek() != null) {
        dispatch(queue.peek());
      }
    }
  }

  @Override
  public void startRecord(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 3;
    msg.what = 3;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);
  }

  @Override
  public void takePhoto(CameraRequest.CommandListener listener, int value) {
    Message msg = Message.obtain();
    msg.what = 1;
    // Forwarded to the client as the multipleShot argument of takePhoto.
    msg.arg1 = value;
    msg.arg2 = 1;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);
  }

  @Override
  public void recoverFile(CameraRequest.CommandListener listener, String value) {
    Message msg = Message.obtain();
    msg.arg2 = 15;
    msg.what = 15;
    msg.obj = value;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);
  }

  @Override
  public void requestFileList(CameraClient.FileListCallback listener) {
    Message msg = Message.obtain();
    msg.arg2 = 11;
    msg.what = 11;
    msg.obj = listener;
    CameraRequest cameraRequest = new CameraRequest(msg, null);
    enqueue(cameraRequest);
  }

  @Override
  public void sendCalibration(String cmd, CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 28;
    msg.what = 28;
    msg.obj = cmd;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);
  }

  @Override
  public boolean deleteFile(String path) {
    if (client == null) {
      Log.e("NovatekCommand", "CameraCommand not started!");
      return false;
    }
    return client.deleteFile(path);
  }

  @Override
  public void stopRecord(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 4;
    msg.what = 4;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void setCameraMode(CameraRequest.CommandListener listener, int value) {
    Message msg = Message.obtain();
    msg.arg2 = 6;
    msg.what = 6;
    msg.arg1 = value;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void setDate(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 22;
    msg.what = 22;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void setStepCalibration(CameraRequest.CommandListener listener, int value) {
    Message msg = Message.obtain();
    msg.arg2 = 18;
    msg.what = 18;
    msg.arg1 = value;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void setTime(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 23;
    msg.what = 23;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestRecordTime(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 5;
    msg.what = 5;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestRecordingState(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 33;
    msg.what = 33;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestFreeSpace(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 9;
    msg.what = 9;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestBatteryLevel(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 10;
    msg.what = 10;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void startCameraUpdate(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 29;
    msg.what = 29;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void startFcOpUpdate(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 30;
    msg.what = 30;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestVersions(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 8;
    msg.what = 8;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestFlightStatus(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 14;
    msg.what = 14;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestSerialNumber(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 17;
    msg.what = 17;
    msg.arg1 = 0;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestTrim(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 20;
    msg.what = 20;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  /**
   * Starts a two-step toggle: a state query marked with arg2 27, whose reply enqueues a stop or a
   * start. For example, a state of "0" enqueues a start, and its reply with arg1 3 gives the
   * listener true. A failure at either step reaches the listener as 101.
   */
  @Override
  public void toggleRecord(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.what = 5;
    msg.arg2 = 27;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void powerOff(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 31;
    msg.what = 31;
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestFcType(CameraRequest.CommandListener listener) {
    Message msg = Message.obtain();
    msg.arg2 = 36;
    msg.what = 36;
    // arg1 301 and the query string in obj are passed unchanged to sendCommand, and the reply
    // returns through handleResult.
    msg.arg1 = 301;
    msg.obj = "?custom=1&cmd=3038";
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);

  }

  @Override
  public void requestBootloaderVersion(CameraRequest.CommandListener listener) {
    // Same as requestFcType but with what 37 and an extra parameter in the query string.
    Message msg = Message.obtain();
    msg.arg2 = 37;
    msg.what = 37;
    msg.arg1 = 301;
    msg.obj = "?custom=1&cmd=3038&par=1";
    CameraRequest cameraRequest = new CameraRequest(msg, listener);
    enqueue(cameraRequest);
  }
}

package com.privilia.mobile.android.zerodrive.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.util.RunningServices;

import java.util.ArrayList;

/**
 * Client end of a Messenger link to OperationService. Each request is a Message whose what code
 * and Bundle keys the service must read the same way, and replies arrive in ReplyHandler. Every
 * request is silently dropped while serviceMessenger is null, that is, before the connection or
 * after a disconnect.
 */
public class OperationClient {

    /**
     * The code travels as arg1 of the register (1) and unregister (2) messages and comes back as
     * "ActivityType" in port replies. The numbers must stay in step with the service.
     */
    public enum ActivityType {
        Main(0),
        Player(1);

        int code;

        ActivityType(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    private Messenger replyMessenger;
    private Messenger serviceMessenger = null;
    private ServiceConnection con;

    private ActivityType activityType = ActivityType.Main;
    private OperationListener listener;
    /**
     * Set as soon as bindService is requested, before any connection exists. It keeps unbind from
     * calling unbindService on a connection that was never bound, which would throw
     * IllegalArgumentException.
     */
    private boolean bound;

    public OperationClient(ActivityType activityType) {
        this.activityType = activityType;
        // The Handler attaches to the Looper of the constructing thread, so construct this on a
        // thread that has one. All replies are delivered on that thread.
        replyMessenger = new Messenger(new ReplyHandler());

        con = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                serviceMessenger = new Messenger(binder);
                try {
                    // Registration (what 1) with replyTo goes out before notifyConnected. Anything
                    // the listener sends from onConnected therefore reaches the service after it.
                    Message msg = Message.obtain(null, 1);
                    msg.arg1 = OperationClient.this.activityType.getCode();
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // Here, the service has crashed even before we were able to connect
                }
                // Runs even when the registration send failed.
                notifyConnected();
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                serviceMessenger = null;
                // From here on every request method is a no-op until the service connects again.
                notifyDisconnected();
            }
        };
    }

    public void unbind(Context context){
        // After onServiceDisconnected serviceMessenger is null, so only the unregister message
        // is skipped.
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    // Unregister (what 2) is sent before unbindService, while the messenger still
                    // reaches the service. bound is cleared even if this send fails.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    msg.arg1 = activityType.getCode();
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    // Do nothing
                }
            }
            bound = false;
            context.unbindService(con);
        }
    }
    public void bind(Context context, boolean onlyIfRunning){
        if(!onlyIfRunning || !RunningServices.isServiceRunning(context, OperationService.class)) {
            // BIND_AUTO_CREATE creates the service if needed. serviceMessenger stays null until
            // onServiceConnected, so requests made right after bind are dropped.
            context.bindService(new Intent(context, OperationService.class), con, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    private void notifyFilesSelected(DriveFile currentFolder, ArrayList<DriveFile> files){
        if(listener!=null){
            listener.onFilesSelected(activityType, currentFolder, files);
        }
    }
    private void notifyTracksReceived(ArrayList<Track> tracks){
        if(listener!=null){
            listener.onTracksReceived(activityType, tracks);
        }
    }
    private void notifyPort(ActivityType recipient, int port){
        if(listener!=null){
            listener.onPortAssigned(recipient, port);
        }
    }
    private void notifyFileListChanged(DriveFile fileBefore, ArrayList<DriveFile> files){
        if(listener!=null){
            listener.onFileListChanged(activityType, fileBefore, files);
        }
    }
    private void notifyFileSelected(DriveFile newFile){
        if(listener!=null){
            listener.onFileSelected(activityType, newFile);
        }
    }
    private void notifyOperations(ArrayList<OperationData> operations){
        if(listener!=null){
            listener.onOperationsReceived(activityType, operations);
        }
    }
    private void notifyFilesLoaded(ArrayList<DriveFile> files){
        if(listener!=null){
            listener.onFilesLoaded(activityType, files);
        }
    }
    private void notifyDriveReceived(Drive drive){
        if(listener!=null){
            listener.onDriveReceived(activityType, drive);
        }
    }
    private void notifyFileDeleted(DriveFile deletedFile){
        if(listener!=null){
            listener.onFileDeleted(activityType, deletedFile);
        }
    }
    private void notifyDrivesReceived(ArrayList<Drive> drives){
        if(listener!=null){
            listener.onSubmit(activityType, drives);
        }
    }
    private void notifyOperationReceived(OperationData operation){
        if(listener!=null){
            listener.onOperationReceived(activityType, operation);
        }
    }
    private void notifyConnected(){
        if(listener!=null){
            listener.onConnected(activityType);
        }
    }
    private void notifyDisconnected(){
        if(listener!=null){
            listener.onDisconnected(activityType);
        }
    }


    public void cancelOperation(int mountType, long sn){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 38);
                Bundle b = new Bundle();
                // Operation Serial Number
                b.putLong("OperationSn", sn);
                msg.setData(b);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void showProgressNotification(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void hideProgressNotification(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 4);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void clearDownloadQueue(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 55);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void pauseAllOperations(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 36);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void clearStreamFile(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 44);
                Bundle b = new Bundle();
                msg.setData(b);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void startAllOperations(){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 35);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void downloadFile(DriveFile file){
        if (file!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 24);

                //  Save file to bundle
                Bundle b = new Bundle();
                b.putParcelable("File", file);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void retryOperation(int mountType, long sn){
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 37);
                Bundle b = new Bundle();
                // Operation Serial Number
                b.putLong("OperationSn", sn);
                msg.setData(b);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed. Do nothing
            }
        }
    }

    public void sendOperation(OperationData operation){
        if (operation!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 33);

                //  Save operation to bundle
                Bundle b = new Bundle();
                b.putParcelable("Operation", operation);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void removeOperation(OperationData operation){
        if (operation!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 34);

                //  Save operation to bundle
                Bundle b = new Bundle();
                b.putParcelable("Operation", operation);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void sendOperationStart(OperationData operation){
        if (operation!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 41);

                //  Save operation to bundle
                Bundle b = new Bundle();
                b.putParcelable("Operation", operation);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void sendOperationUpdate(OperationData operation){
        if (operation!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 39);

                //  Save operation to bundle
                Bundle b = new Bundle();
                b.putParcelable("Operation", operation);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void sendOperationDelete(OperationData operation){
        if (operation!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 42);

                //  Save operation to bundle
                Bundle b = new Bundle();
                b.putParcelable("Operation", operation);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    /**
     * Sends one message per operation, each a what-33 add. Null entries are skipped by
     * sendOperation, but a null list throws NullPointerException once connected.
     */
    public void sendOperations(ArrayList<OperationData> operations){
        if (serviceMessenger != null) {
            for(OperationData operation:operations){
                sendOperation(operation);
            }
        }
    }

    /**
     * A null or empty list sends nothing, so the service never receives an empty "FileList".
     */
    public void sendFileList(ArrayList<DriveFile> driveFiles){
        if (driveFiles!=null && !driveFiles.isEmpty() && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 54);

                //  Save file list to bundle
                Bundle b = new Bundle();
                b.putParcelableArrayList("FileList", driveFiles);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void sendDrive(Drive drive) {
        if (drive!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 11);

                //  Save drive to bundle
                Bundle b = new Bundle();
                b.putParcelable("Drive", drive);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void sendFile(DriveFile file) {
        if (file!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 43);

                //  Save file to bundle
                Bundle b = new Bundle();
                b.putParcelable("File", file);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void syncFile(DriveFile file, int syncType) {
        if (file!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 21);

                //  Save file to bundle
                Bundle b = new Bundle();
                b.putParcelable("File", file);
                // syncType is passed through unchanged, so its meaning is decided by the service.
                b.putInt("SyncType", syncType);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    /**
     * Uses what 13. updateDrive below uses 14 with the same "Drive" key, so the two must not be
     * swapped.
     */
    public void removeDrive(Drive drive) {
        if (drive!=null && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 13);

                //  Save drive to bundle
                Bundle b = new Bundle();
                b.putParcelable("Drive", drive);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    public void updateDrive(Drive drive) {
        if (drive!=null && serviceMessenger != null) {
            try {
                // Request code 14 is separate from reply code 14 in ReplyHandler. Requests and
                // replies travel through different messengers and are decoded on different sides.
                Message msg = Message.obtain(null, 14);

                //  Save drive to bundle
                Bundle b = new Bundle();
                b.putParcelable("Drive", drive);
                msg.setData(b);

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
                // Do nothing
            }
        }
    }

    /**
     * Decodes service replies by their what code. A missing key reaches the listener as null
     * rather than being filtered out. The same key holds different types per code: "Drive" is one
     * Drive for 14 but a list for 15, and "Operation" is one operation for 40 but a list for 32.
     */
    class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle extra;
            switch (msg.what) {
                case 14:
                    extra = msg.getData();
                    if(extra!=null) {
                        Drive sync = extra.getParcelable("Drive");
                        notifyDriveReceived(sync);
                    }
                    break;
                case 40:
                    extra = msg.getData();
                    if(extra!=null) {
                        OperationData operation = extra.getParcelable("Operation");
                        notifyOperationReceived(operation);
                    }
                    break;
                case 15:
                    extra = msg.getData();
                    if(extra!=null) {
                        ArrayList<Drive> drives = extra.getParcelableArrayList("Drive");
                        notifyDrivesReceived(drives);
                    }
                    break;
                case 25:
                    extra = msg.getData();
                    if(extra!=null) {
                        DriveFile currentFolder = extra.getParcelable("File");
                        ArrayList<DriveFile> driveFiles = extra.getParcelableArrayList("FileList");
                        notifyFileListChanged(currentFolder, driveFiles);
                    }
                    break;
                case 23:
                    extra = msg.getData();
                    if(extra!=null) {
                        DriveFile newFile = extra.getParcelable("File");
                        notifyFileSelected(newFile);
                    }
                    break;
                case 22:
                    extra = msg.getData();
                    if(extra!=null) {
                        DriveFile currentFolder = extra.getParcelable("File");
                        ArrayList<DriveFile> driveFiles = extra.getParcelableArrayList("FileList");
                        notifyFilesSelected(currentFolder, driveFiles);
                    }
                    break;
                case 16:
                    extra = msg.getData();
                    if(extra!=null) {
                        // A missing "ActivityType" reads as 0, which is Main. A missing port also
                        // reads as 0.
                        int recipient = extra.getInt("ActivityType");
                        int port = extra.getInt("MediaServerPort");
                        // Any code other than Main's maps to Player; for example, both 1 and 7
                        // give Player.
                        ActivityType recipientType = (recipient==ActivityType.Main.getCode()) ? ActivityType.Main:ActivityType.Player;
                        notifyPort(recipientType, port);
                    }
                    break;
                case 52:
                    extra = msg.getData();
                    if(extra!=null) {
                        ArrayList<DriveFile> files = extra.getParcelableArrayList("FileList");
                        notifyFilesLoaded(files);
                    }
                    break;
                case 26:
                    extra = msg.getData();
                    if(extra!=null) {
                        DriveFile file = extra.getParcelable("File");
                        notifyFileDeleted(file);
                    }
                    break;
                case 51:
                    extra = msg.getData();
                    if(extra!=null) {
                        ArrayList<Track> tracks = extra.getParcelableArrayList("PlayList");
                        notifyTracksReceived(tracks);
                    }
                    break;
                case 32:
                    extra = msg.getData();
                    if(extra!=null) {
                        ArrayList<OperationData> operations = extra.getParcelableArrayList("Operation");
                        notifyOperations(operations);
                    }
                    break;
                // Unknown codes go to the base Handler, which ignores them.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Every callback gets this client's own activityType, except onPortAssigned, which gets the
     * recipient named in the reply. Reply callbacks run on the handler's Looper, and onConnected
     * and onDisconnected run with the ServiceConnection callbacks on the main thread.
     */
    public interface OperationListener {
        void onFilesLoaded(ActivityType activityType, ArrayList<DriveFile> files);
        void onFileDeleted(ActivityType activityType, DriveFile deletedFile);
        void onTracksReceived(ActivityType activityType, ArrayList<Track> tracks);
        void onFileListChanged(ActivityType activityType, DriveFile fileBefore, ArrayList<DriveFile> files);
        void onOperationReceived(ActivityType activityType, OperationData operation);
        void onFilesSelected(ActivityType activityType, DriveFile currentFolder, ArrayList<DriveFile> files);
        void onDisconnected(ActivityType activityType);
        void onPortAssigned(ActivityType recipient, int port);
        void onDriveReceived(ActivityType activityType, Drive drive);
        void onOperationsReceived(ActivityType activityType, ArrayList<OperationData> operations);
        void onFileSelected(ActivityType activityType, DriveFile newFile);
        /**
         * Receives the drive list from reply 15.
         */
        void onSubmit(ActivityType activityType, ArrayList<Drive> drives);
        void onConnected(ActivityType activityType);
    }
}

package es.cylatro.android.app.ma.web;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.util.Log;

import es.cylatro.android.app.ma.web.DownloadManager.Download;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WebDownloadService extends Service {
	public static final int MESSAGE_RESULT = 1;
	public static final int MESSAGE_SPEAK = 2;
	public static final int MESSAGE_SPEAK_DOWNLOAD_FINISHED = 3;
	public static final int MESSAGE_PERIODIC_ANNOUNCE = 4;

	public static final String MESSAGE = "message";
	public static final String MESSAGE2 = "message2";
	public static final String MIMETYPE = "mimeType";	
	public static final String FILENAME = "fileName";		
	public static final String DOWNID = "downloadid";	

	int mStartMode; // indicates how to behave if the service is killed
	
	private Messenger outMessenger;

	private DownloadManager dm = null;

	// Notification identifiers
	private static final int NOTIFICATION_ID_DOWNLOADING = 5;
	private static final int NOTIFICATION_ID_FAILED = 6;
	private static final int NOTIFICATION_ID_FINISHED = 7;

	private Timer downloadNotificationTimer = null;
	
	public WebDownloadService() {
		Log.i("MESSAGE", "Service WebDownloadService constructor");
		dm = DownloadManager.getDownloadManager();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MESSAGE", "OnCreate service");
	}

	/**
	 * Se llama al método que descarga un archivo y se le pasa por parámetro la
	 * URL de descarga, el nombre del fichero y el mime type.
	 */

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Inicializamos el DownloadManager
		dm = DownloadManager.getDownloadManager();
		mStartMode = START_NOT_STICKY;

		if (intent == null)
			return mStartMode;

		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return mStartMode;

		final String urlPath = bundle.getString(MESSAGE);
		final String fileName = bundle.getString(FILENAME);
		final String mimeType = bundle.getString(MIMETYPE);		
		final int downloadID = bundle.getInt(DOWNID);

		try {
			// A MESSENGER extra of another type throws here. The field then stays as it was, and
			// if it is null the DownloadManager's messenger is used.
			outMessenger = (Messenger) bundle.get("MESSENGER");
		} catch (Exception e) {}

		// Si el mensajero es nulo le asignamos el del DownloadManager
		if (outMessenger == null) 
			outMessenger = dm.getMessengerToActivity();

		// The download runs on its own thread because onStartCommand runs on the main thread.
		// Every start command gets a thread, so downloads run concurrently and share state only
		// through dm.
		Thread downloadThread = new Thread() {
			public void run() {
				String result = download(urlPath, fileName, mimeType, downloadID);
				sendMsgToActivity(WebDownloadService.MESSAGE_RESULT, result, "", "", "Download not ok".equals(result) ? 0 : -1);
			}
		};
		downloadThread.start();

		return mStartMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("MESSAGE", "OnBind service");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("MESSAGE", "OnUnbind service");
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i("MESSAGE", "OnRebind service");
	}

	@Override
	public void onDestroy() {
		Log.i("MESSAGE", "OnDestroy service");
	}

	/**
	 * Method in charge of downloading files from the given url
	 */

	private String download(final String urlPath, final String fileName, final String mimeType, final int downloadID) 
	{
		// Only the last path element of the given name is kept, so a name such as "a/b/c.txt"
		// becomes "c.txt" and the file cannot be placed outside the directories chosen by the
		// DownloadManager.
		String fileName2       = (fileName != null) ? new File(fileName).getName() : null;
		int downloadID2        = downloadID;
		int result             = 0;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_externalStorage), "", "");
			return "Download not ok";
		}

		// "." and ".." survive getName() unchanged and name directories rather than files, so they
		// are rejected before any state in the DownloadManager is touched.
		if (fileName2 != null && (fileName2.equals(".") || fileName2.equals("..")))
			return "Download not ok";

		// Inicializamos el DowndloadManager
		dm = DownloadManager.getDownloadManager();
		// Seteamos las resources al dm
		dm.setResources(getResources());

		if(dm == null) {
			return "Download not ok";
		}

		synchronized(dm)
		{
			// A negative ID registers a new download. Any other value retries an existing entry.
			// Bundle.getInt returns 0 when DOWNID is absent, so a missing ID is treated as a retry
			// of download 0.
			if (downloadID2 < 0) 
				downloadID2 = dm.getNewDownloadID(urlPath, fileName2, mimeType);
			else
			{
				// La notificación del download en curso todavía no ha sido procesada
				if (dm.getLastIDForNotification() > downloadID2)
					dm.setLastIDForNotification(downloadID2);

				// A retried entry is counted as active again and its cancel, failed and finished
				// flags are cleared, so the scans below see it as running.
				dm.moreActiveDownloads ();

				dm.setCancel(downloadID2, false);
				dm.setFailed(downloadID2, false);					
				dm.setFinished(downloadID2, false);				
			}
		}

		// Seteamos el mensajero del dm
		dm.setMessengerToActivity(outMessenger);

		// Data is written to the temporary file and renamed to the final file only after a
		// complete, uncancelled read.
		File internalFile = dm.getTemporaryFile (fileName2);
		File externalFile = dm.getFinalFile (fileName2);

		// Almacena la lista de descargas de descarga pero sin las finalizadas, canceladas o con fallo
		ArrayList<Download> available = new ArrayList<Download>();
		ArrayList<Download> downloadList = dm.getDownloadList();

		// Añadimos a la lista las descargas en marcha
		int i = dm.getLastIDForNotification();
		int percentAverage = 0;
		
		// Only entries from getLastIDForNotification() onward belong to the current batch. When
		// the last active download ends, that index is moved to the end of the list, so each batch
		// starts fresh.
		while( i < downloadList.size() )
		{
			if (!downloadList.get(i).finished && !downloadList.get(i).cancel && !downloadList.get(i).failed)
			{
				available.add(downloadList.get(i));

				if (downloadList.get(i).percent > 0)
					percentAverage += downloadList.get(i).percent;
			}
			i++;			
		}

		// The divisor is the active count, and entries still at 0% are included in it. For
		// example, entries at 40% and 0% with two active downloads give (40 + 0) / 2 = 20.
		if (dm.getActiveDownloads() > 0)
			percentAverage /= dm.getActiveDownloads();

		NotificationManager managerNotification = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);		
		NotificationCompat.Builder builder;
		InboxStyle inbox;
		// All concurrent downloads share NOTIFICATION_ID_DOWNLOADING, so each thread updates the
		// same ongoing notification instead of adding one per download.
		synchronized(dm)
		{
			builder = buildNormal (percentAverage);
			inbox = buildBig (builder);
			inbox.setSummaryText(getString(R.string.web_download_announceProgress) + " " + percentAverage + "%");
			startForeground(NOTIFICATION_ID_DOWNLOADING, inbox.build());
		}
		HttpURLConnection urlConnection = null;
		FileOutputStream ofstream = null;		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try
		{
			// Anunciamos el inicio de la descarga
			sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_start), "", "");

			// Si no está puesto el timer lo ponemos
			synchronized(dm)
			{
				// The flag is checked and cleared under the dm lock, so only the first of several
				// concurrent downloads starts the periodic voice announcement. The period string
				// is parsed as milliseconds, and a non-numeric value lands in the catch below as a
				// failed download.
				if (dm.timerNotSet()) 
				{
					dm.setTimerNotSet(false);
					downloadNotificationTimer = new Timer ();
					downloadNotificationTimer.schedule(new TimerTask() 
					{
						@Override
						public void run() 
						{
							downloadTick.run();
						}
					}, Integer.parseInt(getString(R.string.web_download_voiceNotificationPeriod)),
					   Integer.parseInt(getString(R.string.web_download_voiceNotificationPeriod)));
				}
			}
			
			URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());		
			ofstream = new FileOutputStream(internalFile);
			out = new BufferedOutputStream(ofstream, 1024);
			byte data[] = new byte[1024];
			// Distinto de 0 si se conoce el tamaño y se actualiza el progreso
			long downloadId = 1;
			// getContentLength() returns -1 when the server sends no length. total is then forced
			// to 1 so the percentage division cannot divide by zero, and downloadId = 0 turns off
			// progress updates.
			long total = urlConnection.getContentLength();
			if (total < 1) 
			{
				dm.setIndeterminate(downloadID2, true);
				downloadId = 0;
				total = 1;
			}

			int count = 0;
			long downloadInfo = 0;
			int percentCompleted = 0;
			int percent = 0;
			boolean cancel = false;
			
			Log.i("MESSAGE", "DownloadService Starting Download.." + downloadID2);

			// Escribimos el canal del URL en bloques de 1 kB
			while ((count = in.read(data,0,1024)) >=0)
			{
				// Escribimos en el canal del fichero
				out.write(data,0,count);
				// Mantenemos el total de bytes descargados
				downloadInfo = downloadInfo + count;
				// Contamos los bloques leídos
				percentCompleted ++;

				// Comprobamos el estado del download cada 100 bloques
				if (percentCompleted != 100) continue;

				// Each read returns at most 1024 bytes, so cancellation and progress are checked
				// at most once per 100 reads, about every 100 KB or less.
				percentCompleted = 0;
				// Si el download ha sido cancelado dejamos de descargar
				downloadList = dm.getDownloadList();
				cancel = downloadList.get(downloadID2).cancel;				
				// The multiplication is done in long, so large files do not overflow. For example,
				// 51200 bytes of 102400 gives 5120000 / 102400 = 50.
				percent = (int)((100 * downloadInfo) / total);

				// Cancel-all is folded into the local flag, so the code after the loop takes the
				// cancel branch for both cases.
				if (cancel || dm.getCancelAll()) 
				{
					cancel = true;
					break;
				}

				if (downloadId != 0) 
				{
					// Update progress manager for this download id
					dm.updateProgress(downloadID2, percent);

					available.clear();

					// Lista de descargar las cuales no han sido finalizadas, canceladas o fallidad
					downloadList = dm.getDownloadList();

					int j = dm.getLastIDForNotification();

					percentAverage = 0;

					// Vamos añadir a la lista los downloads que estás en marcha
					while( j < downloadList.size() )
					{
						if (!downloadList.get(j).finished && (!downloadList.get(j).cancel && !downloadList.get(j).failed))
						{
							available.add(downloadList.get(j));

							if (downloadList.get(j).percent > 0)
								percentAverage += downloadList.get(j).percent;
						}

						j++;
					}

					// Sacamos la media
					if (dm.getActiveDownloads() > 0)
						percentAverage /= dm.getActiveDownloads();

					synchronized(dm)
					{
						builder = buildNormal(percentAverage);
						inbox = buildBig(builder);
						inbox.setBuilder(builder);

						inbox.setSummaryText(getString(R.string.web_download_announceProgress) + " " + percentAverage + "%");

						managerNotification.notify(NOTIFICATION_ID_DOWNLOADING, inbox.build());
					}
				}
			}

			// Check if download was canceled
			if (cancel) 
			{
				Log.i("MESSAGE", "DownloadService thread, user canceled download " + downloadID2);
				// On cancel-all no per-download message is spoken. The entry is only marked
				// cancelled.
				if (!dm.getCancelAll())
				{
					sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_canceled), "", "");
				}
				else dm.setCancel(downloadID2, true);

				dm.setPercent(downloadID2, 0);

				// Borrar el archivo temporal.
				if (internalFile.exists()) {
					internalFile.delete();
				}
			}
			else 
			{
				// Movemos el fichero temporal al definitivo
				out.close();
				if (!internalFile.renameTo(externalFile))
					throw new IOException("renameTo failed: " + externalFile);
				dm.getDownloadList().get(downloadID2).file = externalFile;
				// -1 is the success marker read by the final return. It is also sent as arg1 of
				// the finished message of this download.
				result = -1;

				ArrayList<Download> listado = dm.getDownloadList();
				// Download percentage of 100.
				dm.updateProgress(downloadID2, 100);

				builder = buildFinished (externalFile, mimeType);
				inbox = new InboxStyle(builder);
				// Añadimos las descargas finalizadas mas la que acaba de terminar
				int finished = 0;
				i = dm.getLastIDForNotification();
				
				while (i < listado.size())
				{ 
					if (listado.get(i).finished)
					{
						inbox.addLine(listado.get(i).filename);	
						finished ++;
					}
					
					i ++;
				}				
				
				inbox.addLine(listado.get(downloadID2).filename);
				inbox.setSummaryText(getString(R.string.web_download_finish) + ", " + (finished + 1));

				managerNotification.notify(NOTIFICATION_ID_FINISHED, builder.build());			
				
				// Anunciar que la descarga ha finalizado.
				sendMsgToActivity(MESSAGE_SPEAK_DOWNLOAD_FINISHED, fileName2 + " " + getString(R.string.web_download_finish), externalFile.getAbsolutePath(), mimeType, result);
			}
		}
		catch(Exception e)
		{
			// This catches any failure in the try block, including a malformed URL, a non-HTTP
			// connection, an I/O error and a bad period string.
			Log.e("MESSAGE", "DownloadService thread Exception downloading" + downloadID2 + e);

			// Borramos el archivo temporal en caso de que exista.
			if (internalFile.exists()) internalFile.delete();

			dm.setFailed (downloadID2, true);
			dm.setPercent(downloadID2, 0);
			// Indicamos el error y el archivo que se estaba intentando descargar
			sendMsgToActivity(MESSAGE_SPEAK, fileName2 + " " + getString(R.string.web_download_fail) + " " + e, "", "");
			
			builder = buildFailed();
			inbox = new InboxStyle(builder);
			
			// Añadimos las descargas fallidas
			i = dm.getLastIDForNotification();
			int fails = 0;
			
			while (i < downloadList.size())
			{
				if (downloadList.get(i).failed)
				{	
					inbox.addLine(downloadList.get(i).filename + " " + e);	
					fails ++;
				}
				i ++;
			}
			
			inbox.setSummaryText(getString(R.string.web_download_fail) + ", " + fails);

			managerNotification.notify(NOTIFICATION_ID_FAILED, inbox.build());
		}

		Log.i("MESSAGE","Filedownload Download " + downloadID2 +" Finished..Closing connections..");

		// Cerramos canales
		if (out != null) 
		{
			// out is closed before ofstream so its buffered bytes are flushed into the file stream
			// first.
			try {
				out.close();
			} catch (IOException ioe) {}
		}

		if (ofstream != null)
		{
			try{
				ofstream.close();
			} catch (IOException ioe) {}
		}

		if(in !=null)
		{
			try {
				in.close();
			} catch (IOException ioe) {}
		}			

		if (urlConnection != null)
			urlConnection.disconnect();

		// Sincronizamos el fin de la descarga con el DownloadManager
		synchronized(dm) 
		{
			// Indica que la descarga ha dejado de hacerse / esta inactiva
			dm.downloadFinished(downloadID2);

			// Only the thread that finishes the last active download, decided under the dm lock,
			// stops the timer, clears cancel-all, advances the batch start and removes the
			// foreground notification.
			if (dm.getActiveDownloads() == 0)
			{		
				Log.e ("Web", "UltimoDownload - Desactivamos timer");
				dm.setTimerNotSet(true);
				downloadNotificationTimer.cancel();
				dm.setCancelAll(false);
				// Ultimo lastID para notification
				dm.setLastIDForNotification(dm.getDownloadList().size());
				stopForeground(true);
			}
		}
		
		// Devolvemos la ruta del fichero si se ha descargado
		return (result == -1) ? externalFile.getAbsolutePath() : "Download not ok";
	}
	
	/**
	 * Send a message to the Activity
	 */
	private void sendMsgToActivity(int msgWhat, String msgStr, String msgStr2, String mimeType) {
		sendMsgToActivity(msgWhat, msgStr, msgStr2, mimeType, 0);
	}

	private void sendMsgToActivity(int msgWhat, String msgStr, String msgStr2, String mimeType, int arg1) {
		// Create a Message
		Message msg = Message.obtain();
		msg.what = msgWhat;
		msg.arg1 = arg1;

		// Set the String entry into bundle
		Bundle b = new Bundle();
		b.putString(MESSAGE, msgStr);
		b.putString(MESSAGE2, msgStr2);
		b.putString(MIMETYPE, mimeType);
		msg.setData(b);

		try {
			outMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("MESSAGE", "Exception sending message", e);
		}

	}

	private void speakDownloads ()
	{
		sendMsgToActivity (MESSAGE_PERIODIC_ANNOUNCE, "", "", "");
	}

	private Runnable downloadTick = new Runnable() 
	{
		@Override
		public void run() 
		{
			speakDownloads();
		}
	};
	
	// Creation of the standard builder for downloads notifications
	private Builder buildNormal ()
	{
		return buildNormal (-1);
	}
	
	private Builder buildNormal (int percent)
	{
		// The builder and inbox are stored in the DownloadManager, so every download thread edits
		// the same notification objects.
		Builder normalNotificationBuilder = dm.getManagedNotificationBuilder();
		
		if (normalNotificationBuilder == null) 
		{
			normalNotificationBuilder = new Builder(this);

			Intent openIntent = new Intent(this, WebDownloadManagerActivity.class);
			normalNotificationBuilder
			.setAutoCancel(false)
			.setOnlyAlertOnce(true)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(getString(R.string.web_download_start))
			.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker(getString(R.string.web_download_start))
			.setPriority(Notification.PRIORITY_HIGH);

			dm.setManagedNotificationBuilder(normalNotificationBuilder);
		}

		// A negative percent, as passed by buildNormal(), leaves the current progress bar and text
		// unchanged.
		if (percent >= 0)
		{
			normalNotificationBuilder
			.setProgress(100, percent, false)
			.setContentText(getString(R.string.web_download_announceProgress) + " " + percent + "%");
		}

		// The notification badge number shows the count of active downloads.
		normalNotificationBuilder.setNumber(dm.getActiveDownloads());
		return normalNotificationBuilder;
	}
	
	private InboxStyle buildBig (Builder normal)
	{
		InboxStyle big = dm.getManagedNotificationInbox();
		
		if (big == null)
		{
			big = new NotificationCompat.InboxStyle(normal);			
			dm.setManagedNotificationInbox(big);
		}
		
		return big;
	}
		
	private Builder buildFailed ()
	{
		Builder failedNotificationBuilder = new Builder(this);

		Intent openIntent = new Intent(this, WebDownloadManagerActivity.class);
		failedNotificationBuilder
		.setAutoCancel(true)
		.setOnlyAlertOnce(true)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(getString(R.string.web_download_fail))
		.setContentText(getString(R.string.web_download_fail))
		.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
		.setSmallIcon(android.R.drawable.stat_sys_warning)
		.setTicker(getString(R.string.web_download_fail))
		.setPriority(Notification.PRIORITY_HIGH);

		return failedNotificationBuilder;
	}
	
	private Builder buildFinished (File finished, String mimeType)
	{
		Builder finishedNotificationBuilder = new Builder(this);

		Intent openIntent = new Intent(this, WebDownloadManagerActivity.class);
		finishedNotificationBuilder
		.setAutoCancel(true)
		.setOnlyAlertOnce(true)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(getString(R.string.web_download_finish))
		.setContentText(getString(R.string.web_download_finish))
		.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT))
		.setSmallIcon(android.R.drawable.stat_sys_download_done)
		.setTicker(getString(R.string.web_download_finish))
		.setPriority(Notification.PRIORITY_HIGH);

		return finishedNotificationBuilder;
	}
}

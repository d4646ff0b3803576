package com.privilia.mobile.android.zerodrive.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.utilphotoview.media.PhotoIntents;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileCheckListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileListener;
import com.privilia.mobile.android.zerodrive.listeners.DriveRefreshListener;
import com.privilia.mobile.android.zerodrive.listeners.ToggleListener;
import com.privilia.mobile.android.zerodrive.listeners.EditModeListener;
import com.privilia.mobile.android.zerodrive.listeners.FileListListener;
import com.privilia.mobile.android.zerodrive.listeners.FileAddListener;
import com.privilia.mobile.android.zerodrive.listeners.FileTransferListener;
import com.privilia.mobile.android.zerodrive.listeners.FlagsListener;
import com.privilia.mobile.android.zerodrive.listeners.FileProgressListener;
import com.privilia.mobile.android.zerodrive.listeners.FileRemoveListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationsListener;
import com.privilia.mobile.android.zerodrive.listeners.OperationListener;
import com.privilia.mobile.android.zerodrive.streaming.HttpServer;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.FileFilter2;
import com.privilia.mobile.android.zerodrive.util.MediaFileHelper;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.util.TaskFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Exibe dois paineis lado a lado
 *
 */
public class DriveFileView extends AnimatedPanel
		implements DriveListener, DriveFileListener, DriveRefreshListener, ToggleListener, DriveFileCheckListener,
		EditModeListener, FileListListener, FileAddListener, FileTransferListener, FlagsListener, FileProgressListener,
		FileRemoveListener, MediaPreviewPanel.MediaPreviewListener {

	private LinearLayout mainLayout;

	private LinearLayout firstListLayout;

	private FileListTitleView firstTitle;

	private DriveFileBrowser firstPanel;

	private LinearLayout secondListLayout;

	private FileListTitleView secondTitle;

	private DriveFileBrowser secondPanel;

	private MediaPreviewPanel mediaPreview;

	private Activity activity;

	private OperationData previewOperation;
	private OperationData imageOperation;
	private OperationData documentOperation;

	private boolean tablet;

	private boolean splitMode;

	private OperationsListener operationListener;

	private DriveListener driveCallback;

	private DriveRefreshListener driveListener;

	private ToggleListener selectionListener;

	private FileAddListener listListener;

	private OperationListener fileListener;

	private FileProgressListener previewListener;

	private boolean autoFlush;

	private ArrayList<DriveFile> pendingFiles;

	private FileFilter2 fileManager;

	/**
	 * Construtor
	 * 
	 * @param context
	 * @param view
	 * @param fileManager
	 */
	public DriveFileView(Activity context, View view, FileFilter2 fileManager) {
		// Order matters: initViews creates the panels and titles that bindListeners and
		// restoreLayout use, so neither can run before it.
		super(context, view);
		this.pendingFiles = new ArrayList<DriveFile>();
		this.activity = context;
		this.fileManager = fileManager;
		setupNone();
		initViews();
		bindListeners();
		restoreLayout();
	}

	/**
	 * Cria as operacoes para os arquivos, usando o diretorio atual do painel
	 * como destino
	 * 
	 * @param operationCode
	 * @param secondary
	 * @param files
	 */
	private void buildOperations(int operationCode, boolean secondary, ArrayList<DriveFile> files) {
		// The destination panel is the second one when secondary is set; otherwise it is the first
		// one.
		DriveFileBrowser current = null;
		if (secondary) {
			current = secondPanel;
		} else {
			current = firstPanel;
		}
		ArrayList<OperationData> operations = new ArrayList<OperationData>();
		DriveFile targetDirectory = current.getCurrentFile();
		String baseDirectory = StorageUtils.buildPath(targetDirectory, true);
		// Ids count up from the current time, one per file, so a batch of three files started at
		// time T gets ids T, T+1 and T+2. onOperationProgress matches events to operations by
		// these ids.
		long timeReference = System.currentTimeMillis();
		for (DriveFile currentFile : files) {
			String baseFile = StorageUtils.buildPath(currentFile, false);

			OperationData operationData = new OperationData();
			operationData.setOperationId(timeReference++);
			operationData.setResultCode(operationCode);
			operationData.setSourceDrive(currentFile.getDrive());
			operationData.setSourceFile(currentFile);
			operationData.setMessage(currentFile.getTitle());
			operationData.setNote(baseFile);

			operationData.setTitle(currentFile.getName());
			operationData.setTotalBytes(currentFile.getModifiedTime());
			operationData.setLastUpdate(currentFile.getModifiedTime());
			operationData.setDirectory(currentFile.isDirectory());

			// Only codes 4 and 5 get a destination. These come from onFilesLoaded and
			// onFilesMoved; code 1 from onFilesDeleted leaves all target fields unset.
			if (operationCode == 4 || operationCode == 5) {
				operationData.setTargetDrive(targetDirectory.getDrive());
				operationData.setTargetFile(targetDirectory);
				operationData.setSourceName(targetDirectory.getName());
				operationData.setFolder(baseDirectory);
				// Plain files always keep false here. A directory gets true only when its drive
				// cannot copy (code 4) or move (code 5) it by itself.
				boolean nativeDrive = false;
				if (currentFile.isDirectory()) {
					if (operationCode == 4) {
						nativeDrive = !currentFile.getDrive().canCopy();
					} else if (operationCode == 5) {
						nativeDrive = !currentFile.getDrive().canMove();
					}
				}
				operationData.setCrossDrive(nativeDrive);
			}

			operations.add(operationData);

		}
		// An empty file list submits nothing to the operations listener.
		if (operations.size() > 0) {
			submitOperations(operations);
		}
	}

	/**
	 * Abre o arquivo para visualizacao, exibindo um dialog com opcoes de
	 * aplicativo para visualizacao
	 * 
	 * @param uri
	 * @param mimeType
	 */
	private void openWithChooser(Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		Intent chooser = Intent.createChooser(intent, context.getResources().getString(R.string.Choice));
		// Request code 14 is what the activity receives back in onActivityResult for the chooser.
		activity.startActivityForResult(chooser, 14);
	}

	/**
	 * Conecta listeners ao painel
	 * 
	 * @param panel
	 */
	private void registerListeners(DriveFileBrowser panel) {
		panel.setDriveFileListener((DriveFileListener) this);
		panel.setFileTransferListener((FileTransferListener) this);
		panel.setFileAddListener((FileAddListener) this);
		panel.setEditModeListener((EditModeListener) this);
		panel.setDriveListener((DriveListener) this);
		panel.setProgressListener((FileProgressListener) this);
		panel.setRefreshListener((DriveRefreshListener) this);
		panel.setFileCheckListener((DriveFileCheckListener) this);
		panel.setFileListListener((FileListListener) this);
		panel.setFileListener((ToggleListener) this);
		panel.setFlagsListener((FlagsListener) this);
	}

	/**
	 * Informa o evento de mudanca de selecao a um listener
	 * 
	 * @param sideAction
	 * @param secondarySelected
	 */
	private void forwardViewChange(int sideAction, boolean secondarySelected) {
		if (this.selectionListener != null) {
			this.selectionListener.onPositionToggled(sideAction, secondarySelected);
		}
	}

	/**
	 * Informa evento de arquivo
	 * 
	 * @param file
	 * @param mediaStatus
	 */
	private void forwardFileEvent(DriveFile file, int mediaStatus) {
		if (this.previewListener != null) {
			this.previewListener.onFileProgress(file, mediaStatus);
		}
	}

	/**
	 * Envia uma operacao a um listener
	 * 
	 * @param operation
	 */
	private void forwardOperation(OperationData operation) {
		if (this.fileListener != null) {
			this.fileListener.onOperationStarted(operation);
		}
	}

	/**
	 * Encaminha o arquivo para outros aplicativos
	 * 
	 * @param saveToFile
	 * @param mimeType
	 */
	private void shareFile(File saveToFile, String mimeType) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(saveToFile));
		intent.setType(mimeType);
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.Choice)));
	}

	/**
	 * Opcoes de menu
	 * 
	 * @param item
	 * @return
	 */
	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {

		default:
			break;

		}
		return false;
	}

	/**
	 * Encaminha o cancelamento de uma operacao
	 * 
	 * @param operation
	 */
	private void forwardOperationUpdate(OperationData operation) {
		if (this.fileListener != null) {
			this.fileListener.onOperationFinished(operation);
		}
	}

	/**
	 * Opcoes de tecla
	 * 
	 * @param keyCode
	 * @return
	 */
	private boolean handleIntOption(int keyCode) {
		return false;
	}

	private boolean ignoreMenuItem(MenuItem item) {
		return false;
	}

	/**
	 * Informa evento de mudanca de Drive
	 * 
	 * @param drive
	 */
	private void forwardDrive(Drive drive) {
		if (this.driveListener != null) {
			this.driveListener.onDriveDeleteRequested(drive);
		}
	}

	/**
	 * Teclas de menu
	 * 
	 * @param keyCode
	 * @return
	 */
	private boolean ignoreIntOption(int keyCode) {
		return false;
	}

	private void submitOperations(ArrayList<OperationData> operations) {
		if (this.operationListener != null) {
			this.operationListener.onOperationsLoaded(operations);
		}
	}

	/**
	 * Ativa o modo dividido, selecionando o primeiro ou o segundo painel
	 * 
	 * @param firstView
	 */
	private void setSplitMode(boolean firstView) {
		splitMode = true;
		if (firstView) {
			firstPanel.setMode(2);
			firstPanel.setSelected(true);
			secondPanel.setMode(1);
			secondPanel.setSelected(false);
		} else {
			firstPanel.setMode(1);
			firstPanel.setSelected(false);
			secondPanel.setMode(2);
			secondPanel.setSelected(true);
		}
		updateLayout();
	}

	/**
	 * Avisa o listener sobre o arquivo a ser exibido
	 * 
	 * @param file
	 */
	private void forwardFileSelected(DriveFile file) {
		if (this.fileListener != null) {
			this.fileListener.onFileUpdated(file);
		}
	}

	/**
	 * Abre o arquivo, baixando-o antes da visualizacao, se necessario
	 * 
	 * @param file
	 */
	private void openFile(DriveFile file) {
		Uri uri = null;
		String downloadURL = file.getDownloadUrl();
		// There are three paths. With no download URL and no streaming, the file is opened from
		// the local cache. With a direct URL, that URL is opened. Otherwise the file is served
		// through the local HttpServer.
		if (TextUtils.isEmpty(downloadURL) && !file.isRemoteAvailable()) {
			PathFile cacheFile = StorageUtils.getCacheFile(file);
			MediaFileHelper.validateCache(file, cacheFile);
			if (file.isOwned()) {// Arquivo em disco
				super.dismissProgress();
				uri = Uri.fromFile(cacheFile);
				openWithChooser(uri, file.getThumbnailUrl());
			} else {
				super.showWaiting(false);
				// The download is kept in documentOperation so that its completion event (code 4)
				// calls openFile again, which then takes the cached branch.
				documentOperation = TaskFactory.buildOperationWithMode(file, 1);
				forwardOperation(documentOperation);
			}
		} else {
			super.dismissProgress();
			if (!TextUtils.isEmpty(downloadURL) && file.isSyncable()) {
				String fileURL = file.getDownloadUrl();
				openWithChooser(Uri.parse(fileURL), file.getThumbnailUrl());
			} else {
				// The listener is told to stream the file before the chooser opens the local
				// server URL for it.
				forwardFileSelected(file);
				uri = Uri.parse(
						HttpServer.buildUrl(AppConfig.mediaServerPort,
								file.getName()));
				openWithChooser(uri, file.getThumbnailUrl());
			}
		}

	}

	/**
	 * Abre o visualizador de imagem
	 * 
	 * @param file
	 */
	private void openImage(DriveFile file) {
		PathFile cacheFile = StorageUtils.getCacheFile(file);
		MediaFileHelper.validateCache(file, cacheFile);
		if (file.isOwned()) {// Arquivo em disco
			PhotoIntents.openPhotoView(this.activity, cacheFile.getAbsolutePath(),
					context.getResources().getColor(R.color.Background), cacheFile.getName(), -1,
					context.getResources().getDimension(R.dimen.PhotoDescription));
		} else {
			super.showWaiting(false);
			// Kept in imageOperation so that completion reopens the image from the cache, and
			// failure (code 5) shows the preview error.
			imageOperation = TaskFactory.buildOperationWithMode(file, 1);
			forwardOperation(imageOperation);
		}

	}

	/**
	 * Inicia operacao de preview
	 * 
	 * @param file
	 */
	private void openMedia(DriveFile file) {
		if (file != null) {
			if (file.isHidden()) {
				super.showCodeDialog(0, R.string.VideoCanNotPlay);
			} else {
				boolean fileReady = false;
				MediaFileHelper.validateCache(file, StorageUtils.getCacheFile(file));
				mediaPreview.clear();
				mediaPreview.showFile(file);
				// Any one of streamable, downloaded or ready-to-play is enough to play at once.
				// Otherwise the preview shows 0% and waits for its download operation to finish.
				if (file.isRemoteAvailable() || file.isOwned() || file.isUrlValid()) {
					fileReady = true;
				}
				if (!fileReady) {// Baixa antes de exibir
					mediaPreview.showDownloadProgress(0);
					// Kept in previewOperation so progress events update this preview, and
					// completion calls openMedia again.
					previewOperation = TaskFactory.buildOperationWithMode(file, 1);
					forwardOperation(previewOperation);
				} else {
					mediaPreview.playFile(file);
				}
			}
		}
	}

	/**
	 * Informa evento de atualizacao
	 */
	private void forwardSync() {
		if (driveListener != null) {
			driveListener.onAddDriveRequested();
		}
	}

	/**
	 * Inicializacao
	 */
	private void setupNone() {
	}

	/**
	 * Inicializa elementos da tela
	 */
	private void initViews() {
		mainLayout = (LinearLayout) view.findViewById(R.id.DriveFileMainLinearLayout);
		firstTitle = new FileListTitleView(context, view.findViewById(R.id.DriveFileTitleFirstLinearLayout), true,
				true);
		firstListLayout = (LinearLayout) view.findViewById(R.id.DriveFileListFirstLinearLayout);
		firstPanel = new DriveFileBrowser(activity, firstListLayout, firstTitle, true, false);
		firstPanel.setFileFilter(fileManager);
		secondTitle = new FileListTitleView(context, view.findViewById(R.id.DriveFileTitleSecondLinearLayout), false,
				true);
		secondListLayout = (LinearLayout) view.findViewById(R.id.DriveFileListSecondLinearLayout);
		secondPanel = new DriveFileBrowser(activity, secondListLayout, secondTitle, false, false);
		secondPanel.setFileFilter(fileManager);
		secondPanel.showPanel();
		mediaPreview = new MediaPreviewPanel(context,
				view.findViewById(R.id.DriveFileMainMediaPreviewRelativeLayout));
		mediaPreview.hidePanel();
	}

	/**
	 * Conecta os listeners
	 */
	private void bindListeners() {
		firstTitle.setLoadingListener((EditModeListener) this);
		firstTitle.setFileListener((FileRemoveListener) this);
		secondTitle.setLoadingListener((EditModeListener) this);
		secondTitle.setFileListener((FileRemoveListener) this);
		registerListeners(firstPanel);
		registerListeners(secondPanel);
		this.mediaPreview.setListener(this);
	}

	/**
	 * Atualiza o layout de acordo com configuracao
	 */
	private void updateLayout() {
		// In split mode one panel fills the screen and the other is reduced to its title bar.
		// Which one is chosen is taken from the stored first-view flag.
		if (splitMode) {
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			firstListLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			// Size is zero along the layout orientation and full across it, in every branch.
			firstListLayout.getLayoutParams().height = 0;
			secondListLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			secondListLayout.getLayoutParams().height = 0;
			boolean firstView = Settings2.getScaleMaximumForFirstView(activity, true);
			if (firstView) {
				// Exibe o primeiro painel inteiro
				firstTitle.hidePanel();
				firstPanel.showPanel();
				secondTitle.showPanel();
				secondPanel.hidePanel();
			} else {
				// Exibe o segundo painel inteiro
				firstTitle.showPanel();
				firstPanel.hidePanel();
				secondTitle.hidePanel();
				secondPanel.showPanel();
			}
		} else {
			// Outside split mode both lists are shown at once, stacked in portrait and side by
			// side otherwise. Both title bars are hidden.
			if (AppConfig.portrait) {
				// Exibe os dois paineis na vertical
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				firstListLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				firstListLayout.getLayoutParams().height = 0;
				secondListLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				secondListLayout.getLayoutParams().height = 0;
			} else {
				// Exibe os dois paineis na horizontal
				mainLayout.setOrientation(LinearLayout.HORIZONTAL);
				firstListLayout.getLayoutParams().width = 0;
				firstListLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
				secondListLayout.getLayoutParams().width = 0;
				secondListLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			}
			firstTitle.hidePanel();
			firstPanel.showPanel();
			secondTitle.hidePanel();
			secondPanel.showPanel();
		}
	}

	/**
	 * Atualiza a lista de arquivos
	 */
	private void refreshPanels() {
		firstPanel.refreshAll();
		secondPanel.refreshAll();
	}

	public void onPause() {
	}

	public void onResume() {
		refreshPanels();
	}

	@Override
	public void onCountChanged(int selectedIndexs) {
		// The destination is the other panel's open folder, as buildOperations takes it.
		firstPanel.setTargetOpen(secondPanel.isFileSelectable(secondPanel.getCurrentFile()));
		secondPanel.setTargetOpen(secondPanel.isSelected() && firstPanel.isFileSelectable(firstPanel.getCurrentFile()));
		refreshPanels();
	}

	@Override
	public void onPositionToggled(int position, boolean secondarySelected) {
		forwardViewChange(position, secondarySelected);
	}

	/**
	 * Executa acoes necessarias na mudanca de configuracao
	 * 
	 * @param config
	 * @param isTablet
	 */
	public void onConfigChanged(Configuration config, boolean isTablet) {
		this.tablet = isTablet;
		firstPanel.onConfigurationChanged(config);
		secondPanel.onConfigurationChanged(config);
		updateLayout();
	}

	/**
	 * Manipula touch
	 * 
	 * @param event
	 */
	public void onTouch(MotionEvent event) {
		// Selection moves only when the touch lands on the unselected panel and that panel reports
		// it handled the event. The first panel is checked first.
		if (!firstPanel.isSelected() && firstPanel.isTouchInside(event)) {
			firstPanel.setSelected(true);
			secondPanel.setSelected(false);
		} else if (!secondPanel.isSelected() && secondPanel.isTouchInside(event)) {
			firstPanel.setSelected(false);
			secondPanel.setSelected(true);
			secondPanel.setTargetOpen(firstPanel.isFileSelectable(firstPanel.getCurrentFile()));
		}
	}

	/**
	 * Define listener de operacoes
	 * 
	 * @param listener
	 */
	public void setOperationsListener(OperationsListener listener) {
		this.operationListener = listener;
	}

	/**
	 * Define o listener de drives
	 * 
	 * @param listener
	 */
	public void setDriveCallback(DriveListener listener) {
		this.driveCallback = listener;
	}

	/**
	 * Define o listener de atualizacao
	 * 
	 * @param listener
	 */
	public void setDriveListener(DriveRefreshListener listener) {
		this.driveListener = listener;
	}

	/**
	 * Define listener de selecao
	 * 
	 * @param listener
	 */
	public void setSelectionListener(ToggleListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Define listener de listas
	 * 
	 * @param listener
	 */
	public void setListListener(FileAddListener listener) {
		this.listListener = listener;
	}

	/**
	 * Define listener de arquivos
	 * 
	 * @param listener
	 */
	public void setFileListener(OperationListener listener) {
		this.fileListener = listener;
	}

	/**
	 * Define o listener de preview
	 * 
	 * @param listener
	 */
	public void setPreviewListener(FileProgressListener listener) {
		this.previewListener = listener;
	}

	/**
	 * Encaminha evento de drive
	 * 
	 * @param drive
	 */
	@Override
	public void onDriveEditRequested(Drive drive) {
		forwardDriveSelected(drive);
	}

	/**
	 * Abre um arquivo
	 */
	@Override
	public void onFileDownloaded(DriveFile file) {
		openFile(file);
	}

	/**
	 * Recebe evento de arquivo
	 * 
	 * @param mediaFile
	 * @param event
	 */
	@Override
	public void onFileProgress(DriveFile mediaFile, int event) {
		forwardFileEvent(mediaFile, event);
	}

	/**
	 * Atualiza lista de arquivos
	 * 
	 * @param directory
	 * @param files
	 */
	public void updateFileList(DriveFile directory, ArrayList<DriveFile> files) {
		// The file manager is updated before either panel receives the same directory and list.
		fileManager.putForFile(directory, files);
		firstPanel.openFileList(directory, files);
		secondPanel.openFileList(directory, files);
	}

	/**
	 * Atualiza os paineis de acordo com uma operacao recebida
	 * 
	 * @param operationData
	 */
	public void dispatchOperation(OperationData operationData) {
		// Only finished (status 4) operations refresh the panels. getParent is called before the
		// switch, so every such operation must carry a source file.
		if (operationData.getStatus() == 4) {
			int operationStatus = operationData.getResultCode();
			DriveFile sourceFile = operationData.getSourceFile();
			DriveFile sourceDirectory = sourceFile.getParent();
			DriveFile targetDirectory = operationData.getTargetFile();
			switch (operationStatus) {
			// A copy leaves the source in place, so only the destination folder is invalidated.
			// Event 2 is sent only if one of the panels is showing that folder.
			case 4:// Atualiza apenas a pasta de destino
				if (targetDirectory != null) {
					fileManager.removeForFile(targetDirectory);
					if (firstPanel.isFileSelectable(targetDirectory) || secondPanel.isFileSelectable(targetDirectory)) {
						forwardFileEvent(targetDirectory, 2);
					}
				}
				break;
			// A move removes the source entry from both panels, then invalidates both the old
			// parent and the destination.
			case 5:// Remove a origem e atualiza as pastas de origem e destino
				firstPanel.removeFiles(new ArrayList<DriveFile>(Collections.singletonList(sourceFile)));
				secondPanel.removeFiles(new ArrayList<DriveFile>(Collections.singletonList(sourceFile)));
				if (sourceDirectory != null) {
					fileManager.removeForFile(sourceDirectory);
					if (firstPanel.isFileSelectable(sourceDirectory) || secondPanel.isFileSelectable(sourceDirectory)) {
						forwardFileEvent(sourceDirectory, 2);
					}
				}
				if (targetDirectory != null) {
					fileManager.removeForFile(targetDirectory);
					if (firstPanel.isFileSelectable(targetDirectory) || secondPanel.isFileSelectable(targetDirectory)) {
						forwardFileEvent(targetDirectory, 2);
					}
				}
				break;
			case 1:// Remove a origem e atualiza a pasta de origem
				firstPanel.removeFiles(new ArrayList<DriveFile>(Collections.singletonList(sourceFile)));
				secondPanel.removeFiles(new ArrayList<DriveFile>(Collections.singletonList(sourceFile)));
				if (sourceDirectory != null) {
					fileManager.removeForFile(sourceDirectory);
					if (firstPanel.isFileSelectable(sourceDirectory) || secondPanel.isFileSelectable(sourceDirectory)) {
						forwardFileEvent(sourceDirectory, 2);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Define o cache de miniaturas
	 * 
	 * @param cache
	 */
	public void setCache(BitmapCache cache) {
		firstPanel.setBitmapCache(cache);
		secondPanel.setBitmapCache(cache);
	}

	/**
	 * Envia o arquivo para outros aplicativos
	 * 
	 * @param saveToFile
	 * @param mimeType
	 */
	@Override
	public void onFileSaved(File saveToFile, String mimeType) {
		this.shareFile(saveToFile, mimeType);
	}

	/**
	 * Exibe uma mensagem
	 * 
	 * @param operationTitle
	 * @param operationDescription
	 * @param mimeType
	 */
	@Override
	public void onUploadStarted(String operationTitle, String operationDescription, String mimeType) {
		StorageUtils.showMessage(activity, operationTitle, null, operationDescription);
	}

	/**
	 * Avisa de novos arquivos recebidos
	 * 
	 * @param files
	 */
	protected void notifyFilesAdded(ArrayList<DriveFile> files) {
		if (listListener != null) {
			listListener.onFilesAdded(files);
		}
	}

	@Override
	public void onEditModeChanged(boolean editMode) {
		// The two stored flags are always written as opposites here. editMode true means first
		// flag true and second false. restoreLayout reads the first flag before the second.
		Settings2.setScaleMaximumForFirstView(activity, editMode, true);
		Settings2.setScaleMaximumForFirstView(activity, !editMode, false);
		setSplitMode(editMode);
	}

	/**
	 * Atualiza a entrada do arquivo no painel de origem
	 * 
	 * @param sourceSecondary
	 * @param directory
	 * @param toggleSideAction
	 */
	@Override
	public void onFileCheckChanged(boolean sourceSecondary, DriveFile directory, boolean toggleSideAction) {
		if (sourceSecondary) {
			secondPanel.updateFileEntry(directory);
		} else {
			firstPanel.updateFileEntry(directory);
		}
		refreshPanels();
	}

	/**
	 * Cria operacoes de codigo 4 para os arquivos
	 * 
	 * @param secondary
	 * @param files
	 */
	@Override
	public void onFilesLoaded(boolean secondary, ArrayList<DriveFile> files) {
		buildOperations(4, secondary, files);
	}

	/**
	 * Define flags de modo de procura
	 * 
	 * @param first
	 * @param searchMode
	 */
	@Override
	public void onFlagsChanged(boolean first, boolean searchMode) {
		if (first) {
			firstTitle.setSearchMode(searchMode);
		} else {
			secondTitle.setSearchMode(searchMode);
		}
	}

	/**
	 * Informa progresso da operacao, se reconhecida
	 * 
	 * @param id
	 * @param operationCode
	 * @param progress
	 * @param speed
	 * @param elapsedTime
	 */
	public boolean onOperationProgress(long id, int operationCode, float progress, int speed, int elapsedTime) {
		boolean eventConsumed = false;
		// Preview progress is only consumed while the preview is showing. When it is hidden the
		// event is left for the caller, and previewOperation is kept.
		if (previewOperation != null && id == previewOperation.getOperationId()) {
			if (mediaPreview.isVisible()) {
				eventConsumed = true;
				float progressValue = progress;
				// Negative progress is shown as 0 so the bar never receives a negative value.
				if (progressValue < 0) {
					progressValue = 0;
				}
				mediaPreview.showDownloadProgress((int) progressValue);// Exibe progresso
				if (operationCode == 4) {
					// Reproduz o arquivo
					DriveFile file = previewOperation.getSourceFile();
					// The field is cleared before reopening. openMedia can then take the ready
					// path, or store a fresh operation without it being overwritten afterwards.
					previewOperation = null;
					openMedia(file);
				}
			}
		} else if (imageOperation != null && id == imageOperation.getOperationId()) {
			eventConsumed = true;
			if (operationCode == 4) {
				super.dismissProgress();
				// Exibe a imagem
				DriveFile file = imageOperation.getSourceFile();
				// Cleared before openImage, which may assign a new imageOperation if the cache is
				// still not valid.
				imageOperation = null;
				openImage(file);
			} else if (operationCode == 5) {
				super.dismissProgress();
				super.showCodeDialog(0, R.string.ErrorMessagePreviewFailure);
			}
		} else if (documentOperation != null && id == documentOperation.getOperationId()) {
			eventConsumed = true;
			if (operationCode == 4) {
				super.dismissProgress();
				// Exibe o arquivo
				DriveFile file = documentOperation.getSourceFile();
				// Cleared before openFile, which may assign a new documentOperation if the file is
				// still not downloaded.
				documentOperation = null;
				openFile(file);
			} else if (operationCode == 5) {
				super.dismissProgress();
				super.showCodeDialog(0, R.string.ErrorMessagePreviewFailure);
			}
		}
		return eventConsumed;
	}

	/**
	 * Executa acao de menu
	 * 
	 * @param item
	 * @return
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		// Menu items are handled only when both panels are in root mode.
		if (firstPanel.isRootMode() && secondPanel.isRootMode()) {
			return handleMenuItem(item);
		} else {
			return ignoreMenuItem(item);
		}
	}

	/**
	 * Encaminha o arquivo adicionado
	 * 
	 * @param file
	 */
	@Override
	public void onFileAdded(DriveFile file) {
		notifyFileAdded(file);
	}

	/**
	 * Fecha aberturas de midia
	 */
	public void resetPreviews() {
		this.clearPreviews();
	}

	@Override
	public void onFileSelected(DriveFile mediaFile) {
		// The file is always queued and reported with event 2. It reaches the panels only if
		// autoFlush is on; otherwise it waits for a later flush.
		pendingFiles.add(mediaFile);
		forwardFileEvent(mediaFile, 2);
		flushPendingFiles();
	}

	/**
	 * Encaminha a mudanca de drive
	 * 
	 * @param drive
	 */
	@Override
	public void onDriveDeleteRequested(Drive drive) {
		fileManager.removeForDrive(drive);
		forwardDrive(drive);
	}

	@Override
	public void onSelectAllChanged(boolean selectAll) {
		// Clearing both flags makes restoreLayout fall through to the side-by-side layout on the
		// next start.
		Settings2.setScaleMaximumForFirstView(activity, true, false);
		Settings2.setScaleMaximumForFirstView(activity, false, false);
		splitMode = false;
		// Mode 0 on both panels is the non-split state. setSplitMode uses 2 for the selected panel
		// and 1 for the other.
		firstPanel.setMode(0);
		secondPanel.setMode(0);
		updateLayout();
	}

	/**
	 * Cria operacoes de codigo 1 para os arquivos
	 * 
	 * @param secondary
	 * @param files
	 */
	@Override
	public void onFilesDeleted(boolean secondary, ArrayList<DriveFile> files) {
		buildOperations(1, secondary, files);
	}

	/**
	 * Executa acao de teclado
	 * 
	 * @param keyCode
	 */
	public boolean dispatchIntOption(int keyCode) {
		// Keys are handled when the selected panel is in root mode.
		if (firstPanel.isSelected() && firstPanel.isRootMode()) {
			return handleIntOption(keyCode);
		} else if (secondPanel.isSelected() && secondPanel.isRootMode()) {
			return handleIntOption(keyCode);
		} else {
			return ignoreIntOption(keyCode);
		}
	}

	/**
	 * Fecha o preview ou repassa o evento aos paineis
	 * 
	 */
	@Override
	public boolean isClosable() {
		// Back first stops and hides the media preview. Only when no preview is showing are the
		// panels asked, first panel before second.
		if (mediaPreview.isVisible()) {
			mediaPreview.stopPlayback();
			mediaPreview.hidePanel();
			return true;
		} else if (firstPanel.isClosable() || secondPanel.isClosable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retorna o diretorio atual de um dos paineis
	 * 
	 * @param selectedView
	 * @return
	 */
	public DriveFile getSelectedFile(boolean selectedView) {
		// true selects the first panel's current directory and false the second's, whichever panel
		// is selected.
		if (selectedView) {
			return firstPanel.getCurrentFile();
		} else {
			return secondPanel.getCurrentFile();
		}
	}

	/**
	 * Seleciona o painel de acordo com a configuracao
	 */
	public void toggleSides() {
		// Only the second stored flag is read. When it is unset, the first panel becomes selected.
		if (Settings2.getScaleMaximumForFirstView(activity, false)) {
			firstPanel.setSelected(false);
			secondPanel.setSelected(true);
		} else {
			firstPanel.setSelected(true);
			secondPanel.setSelected(false);
		}
	}

	/**
	 * Informa o evento de selecao de Drive
	 * 
	 * @param drive
	 */
	protected void forwardDriveSelected(Drive drive) {
		if (this.driveCallback != null) {
			driveCallback.onDriveEditRequested(drive);
		}
	}

	/**
	 * Abre o arquivo de acordo com o tipo
	 * 
	 * @param mediaFile
	 */
	@Override
	public void onFileUploaded(DriveFile mediaFile) {
		// Type 2 opens the image viewer and types 3 and 4 open the media preview. Any other type
		// is ignored.
		switch (mediaFile.getState()) {
		case 2:
			openImage(mediaFile);
			break;
		case 3:
			openMedia(mediaFile);
			break;
		case 4:
			openMedia(mediaFile);
			break;
		default:
			break;
		}
	}

	/**
	 * Encaminha arquivos adicionados
	 * 
	 * @param files
	 */
	@Override
	public void onFilesAdded(ArrayList<DriveFile> files) {
		notifyFilesAdded(files);
	}

	/**
	 * Cria operacoes de codigo 5 para os arquivos
	 * 
	 * @param secondary
	 * @param files
	 */
	@Override
	public void onFilesMoved(boolean secondary, ArrayList<DriveFile> files) {
		buildOperations(5, secondary, files);
	}

	/**
	 * Restaura configuracao anterior
	 */
	public void restoreLayout() {
		if (Settings2.getScaleMaximumForFirstView(activity, true)) {
			setSplitMode(true);
		} else if (Settings2.getScaleMaximumForFirstView(activity, false)) {
			setSplitMode(false);
		} else {
			updateLayout();
		}
	}

	/**
	 * Alterna o painel selecionado
	 * 
	 * @param file
	 */
	@Override
	public void onFileRemoved(DriveFile file) {
		// toggleSides is true when the first panel was not selected. The selection flips, and
		// split mode is entered on the panel that is now selected.
		boolean toggleSides = !firstPanel.isSelected();
		firstPanel.setSelected(toggleSides);
		secondPanel.setSelected(!toggleSides);
		this.onEditModeChanged(toggleSides);
	}

	/**
	 * Define a lista de drives
	 * 
	 * @param drives
	 */
	public void setDrives(ArrayList<Drive> drives) {
		firstPanel.setDrives(drives);
		secondPanel.setDrives(drives);
	}

	/**
	 * Atualiza a lista de drives dos paineis
	 * 
	 * @param drives
	 */
	public void updateDrives(ArrayList<Drive> drives) {
		firstPanel.addDrives(drives);
		secondPanel.addDrives(drives);
	}

	/**
	 * Define se os arquivos pendentes sao descarregados
	 * 
	 * @param flush
	 */
	public void setAutoFlush(boolean flush) {
		this.autoFlush = flush;
	}

	/**
	 * Repassa o evento aos paineis
	 */
	@Override
	public void destroy() {
		firstPanel.destroy();
		secondPanel.destroy();
		// The panels are created before the file manager refresh and the media preview.
		fileManager.clearAll();
		mediaPreview.destroy();
	}

	/**
	 * Avisa de novos arquivos recebidos
	 * 
	 * @param mediaFile
	 */
	protected void notifyFileAdded(DriveFile mediaFile) {
		if (listListener != null) {
			listListener.onFileAdded(mediaFile);
		}
	}

	/**
	 * Informa o evento de atualizacao
	 */
	@Override
	public void onAddDriveRequested() {
		forwardSync();
	}

	/**
	 * Fecha e cancela operacoes de preview
	 */
	@Override
	public void onPreviewClosed() {
		this.clearPreviews();
	}

	/**
	 * Fecha e cancela operacoes de preview
	 */
	public void clearPreviews() {
		mediaPreview.hidePanel();
		// Each pending download is handed to onOperationFinished, which cancels it, and its field
		// reset, so later progress events with the same id are no longer consumed by
		// onOperationProgress.
		forwardOperationUpdate(previewOperation);
		previewOperation = null;
		forwardOperationUpdate(imageOperation);
		imageOperation = null;
		forwardOperationUpdate(documentOperation);
		documentOperation = null;
	}

	/**
	 * Atualiza e/ou fecha painel de exibicao
	 * 
	 * @param file
	 */
	public void updateFile(DriveFile file) {
		firstPanel.clearSelectionIfCurrent(file);
		secondPanel.clearSelectionIfCurrent(file);
	}

	/**
	 * Descarrega a lista de pendentes
	 */
	public void flushPendingFiles() {
		// Nothing happens when autoFlush is off or the queue is empty. The queue is cleared only
		// after both panels have received it.
		if (autoFlush && pendingFiles.size() != 0) {
			// Atualiza filemanager
			if (fileManager != null) {
				for (DriveFile file : pendingFiles) {
					fileManager.removeForFile(file);
				}
			}
			firstPanel.addFiles(pendingFiles);
			secondPanel.addFiles(pendingFiles);
			pendingFiles.clear();

		}
	}

	/**
	 * Reseta a lista de drives dos paineis
	 */
	public void refreshAll() {
		firstPanel.resetDriveList();
		secondPanel.resetDriveList();
	}
}

/*
 * Shows a VTK 3D scene inside a JavaFX layout, using a fixed-size VTK canvas that sits hidden in a
 * SwingNode and is displayed through an ImageView on top of it. A Swing timer ticks on the Swing
 * event thread and reads a shared EnumSet of flags. When a redraw has been requested, it renders
 * the canvas, encodes the render window to PNG in memory, decodes the PNG and hands the image to
 * the FX thread for the ImageView. JavaFX mouse, scroll and key events on the ImageView are
 * rebuilt as AWT events and forwarded to the canvas, and most of them also request a redraw. Four
 * actor lists are changed mostly through runnables posted to the Swing event thread. renderStart
 * must be called before the timer runs or any input handlers exist.
 */
package elbelor.vtk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.embed.swing.SwingNode;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkMath;
import vtk.vtkNativeLibrary;
import vtk.vtkPNGWriter;
import vtk.vtkProp;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;
import vtk.vtkWindowToImageFilter;

public class MyFxVtkPane extends StackPane implements AutoCloseable {
	/**
	 * Shared by every instance; each instance's trace output goes through this one logger.
	 */
	protected static Logger log = LoggerFactory.getLogger(MyFxVtkPane.class);

	static {
		// Runs once per class load, before any canvas is created, so the VTK native code is
		// present when the fields below are constructed; libraries that fail to load are only
		// traced, not reported as errors.
		if (!vtkNativeLibrary.LoadAllNativeLibraries()) {
			for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
				if (!lib.IsLoaded()) {
					log.trace(lib.GetLibraryName() + " not loaded");
				}
			}
		}
		// Turns off VTK's own output window so its messages do not open a separate window.
		vtkNativeLibrary.DisableOutputWindow(null);
	}
	/**
	 * Does all rendering and receives all forwarded input, but stays hidden; its pixels reach the
	 * screen only as PNG snapshots.
	 */
	private final vtkCanvas canvas3D = new vtkCanvas();
	/**
	 * Installed on the canvas interactor; it performs picking on left clicks and reports the
	 * picked actor back through a listener set in addEvents.
	 */
	private final MouseInteractorHighLightActor style = new MouseInteractorHighLightActor();
	// vtkグレフィックウインドウのイメージビュー
	private final ImageView iv = new ImageView();
	/**
	 * Timer period and initial delay in milliseconds, so at most about four redraws per second
	 * happen however many requests arrive.
	 */
	private final int updateInterval = 250;
	/**
	 * Age in milliseconds after which a leftover render timestamp no longer blocks a new render in
	 * updateImage_imp.
	 */
	private final long MAXIMUM_UPDATE_DELAY = 2000; // 2 sec
	/**
	 * Fallback distance used by setCameraDistance when it is given zero or a negative length.
	 */
	private final double DEFAULT_CAMERA_DISTANCE = 20;
	/**
	 * Starts as {init}, so the first timer tick that finds a sized canvas places the default
	 * camera before drawing; "never" blocks ticks, "need" asks for one redraw.
	 */
	private final EnumSet<needUpdate> needUpdateFlags = EnumSet.of(needUpdate.init);

	/**
	 * Only whether a constant is in the set matters; the timer checks never first, then init, then
	 * need.
	 */
	protected enum needUpdate {
		never,
		// 初期化時に1回だけ描画する場合に true
		init,
		need // 描画更新が必要になったときに true
	}

	// current picking actor
	protected ObjectProperty<vtkActor> pickedActor = new SimpleObjectProperty<>();

	/* vtk rendering swing pane */
	SwingNode swingNode = new SwingNode();
	/* vtk swing canvas size */
	Dimension CANVAS_SIZE = new Dimension(1080, 720);
	// vtk to png writer
	vtkPNGWriter writer = new vtkPNGWriter();

	/**
	 * These lists record which props this pane added to the renderer and which category each
	 * belongs to; the clear methods remove only the props in their own list.
	 */
	List<vtkProp> mainActors = new ArrayList<vtkProp>(); // メイン表示のアクター
	List<vtkProp> subActors = new ArrayList<vtkProp>(); // サブ表示のアクター
	// サブテキストアクター
	List<vtkTextActor> overlayActors = new ArrayList<vtkTextActor>(); // オーバーレイテキストアクター
	// その他でレンダラーに追加されたアクター
	List<vtkProp> actors = new ArrayList<vtkProp>(); // レンダラーに追加されたアクター

	/**
	 * Holds the actor most recently reported by the interaction style after a primary click, so
	 * JavaFX code can observe selection changes.
	 */
	public ObjectProperty<vtkActor> getPickedActor() {
		return pickedActor;
	}

	// 名前
	private String name = "";

	// vtk画面の更新用タイマー
	private Timer timerUpdate = null;

	// レンダリング中フラグ
	private long check_rendering = 0;

	// カメラズーム情報
	private double zoomFactor = 1.0;


	/**
	 * Builds the scene and the node tree only; input handlers and the update timer are not created
	 * until renderStart.
	 */
	public MyFxVtkPane() {
		init();
	}

	/**
	 * 初期化する。
	 */
	private void init() {
		// A minimum of 1x1 lets parent layouts shrink the pane freely, because the image view
		// rescales to fit it.
		setMinSize(1, 1);

		// Gradient background from the dark first colour to the lighter second colour.
		canvas3D.GetRenderer().SetAutomaticLightCreation(1);
		canvas3D.GetRenderer().GradientBackgroundOn();
		double[] bkcol = { 0.05, 0.05, 0.05 };
		double[] bkcol2 = { 0.2, 0.2, 0.2 };
		canvas3D.GetRenderer().SetBackground(bkcol);
		canvas3D.GetRenderer().SetBackground2(bkcol2);
		canvas3D.setSize(CANVAS_SIZE);
		vtkRenderWindowInteractor iren = canvas3D.getRenderWindowInteractor();
		if (iren != null) {
			iren.SetInteractorStyle(style);
		}
		// VTK depth peeling needs alpha bit planes on and multisampling off; peeling then sorts
		// translucent surfaces in up to 50 passes, stopping early once the occlusion ratio falls
		// below 0.1.
		canvas3D.GetRenderWindow().SetAlphaBitPlanes(1);
		canvas3D.GetRenderWindow().SetMultiSamples(0);
		canvas3D.GetRenderer().SetUseDepthPeeling(1);
		canvas3D.GetRenderer().SetMaximumNumberOfPeels(50);
		canvas3D.GetRenderer().SetOcclusionRatio(0.1);
		// レンダーイベントが発生しても更新しない
		canvas3D.getRenderWindowInteractor().SetEnableRender(false);

		// The SwingNode stays in the scene but invisible, so the canvas has a Swing host while
		// only its snapshots are shown.
		getChildren().add(swingNode);
		swingNode.setVisible(false);
		swingNode.setFocusTraversable(false);

		// The image view is added after the SwingNode and brought to the front, so it is the node
		// that gets the mouse and key events.
		getChildren().add(iv);
		iv.setFocusTraversable(false);
		iv.setVisible(true);
		iv.autosize();
		// Keeping the aspect ratio means the image can be letterboxed inside the pane;
		// convertMouseEvent scales coordinates back using the view's layout bounds.
		iv.setPreserveRatio(true);

		// BorderLayout CENTER makes the canvas fill the panel, and the panel's minimum and maximum
		// sizes are pinned to the canvas size.
		JPanel jcomp = new JPanel();
		jcomp.setLayout(new BorderLayout());
		jcomp.add(canvas3D, BorderLayout.CENTER);
		swingNode.setContent(jcomp);

		jcomp.setMaximumSize(CANVAS_SIZE);
		jcomp.setMinimumSize(CANVAS_SIZE);
		iv.toFront();
	}

	/**
	 * イベントを追加する。
	 *
	 */
	private void addEvents() {
		// Called only from renderStart, whose null-timer guard keeps these handlers from being
		// added twice.
		log.trace("3d pane - add event handler");
		// マウスイベントを設定する
		iv.addEventHandler(MouseEvent.MOUSE_CLICKED, (MouseEvent e) -> {
			// Pausing blocks timer ticks while the style picks; the resume then queues exactly one
			// redraw showing the highlight.
			if (e.getButton() == MouseButton.PRIMARY) {
				// 左ボタン押下をスタイルに通知して選択処理
				renderPause();
				style.OnLeftButtonDown();
				renderResume();
			}
			// Every click is forwarded, including the primary ones just handled by the style.
			canvas3D.mouseClicked(convertMouseEvent(e));
		});
		iv.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			canvas3D.mousePressed(convertMouseEvent(e));
		});
		iv.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> canvas3D.mouseDragged(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> canvas3D.mouseReleased(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_MOVED, e -> canvas3D.mouseMoved(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> canvas3D.mouseEntered(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_EXITED, e -> canvas3D.mouseExited(convertMouseEvent(e)));

		// マウスホイールイベントを設定する
		iv.addEventHandler(ScrollEvent.SCROLL, e -> mouseWheelEvent(e));

		// キーボードイベント
		iv.addEventHandler(KeyEvent.KEY_TYPED, e -> canvas3D.keyTyped(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_PRESSED, e -> canvas3D.keyPressed(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_RELEASED, e -> canvas3D.keyReleased(convertKeyEvent(e)));
		// Only typed keys are taken from the SwingNode; pressed and released keys arrive only
		// through the image view.
		swingNode.addEventHandler(KeyEvent.KEY_TYPED, e -> canvas3D.keyTyped(convertKeyEvent(e)));

		// picked actor property
		style.setLsnrGetPickedActor(new MouseInteractorHighLightActor.GetPickedActorListener() {
			@Override
			public void setPickedActor(vtkActor picked) {
				log.trace("style.listener setPickedActor - " + picked);
				// Sets the JavaFX property directly from the thread the style reports on.
				pickedActor.set(picked);
			}
		});
	}

	/**
	 * vtkイメージを更新する。
	 *
	 */
	public void updateImage() {
		// Only marks the flag, so many calls between two ticks result in a single render, at most
		// one timer period later.
		needUpdateFlags.add(needUpdate.need);
	}

	/**
	 * vtkイメージを更新する。（内部用）
	 *
	 */
	protected void updateImage_imp() {
		// check_rendering holds the start time of a render still in progress. Example: a start at
		// t=1000 ms blocks calls until t=3000 ms, after which the stamp is treated as stale.
		if ((check_rendering > 0) && (System.currentTimeMillis() - check_rendering < MAXIMUM_UPDATE_DELAY)) {
			// 前回の処理実行からまだ一定の時間経過していない場合は処理を抜ける
			return;
		}
		// 前回の処理実行時刻をセットする
		check_rendering = System.currentTimeMillis();

		// サイズがない場合は何もしない
		if ((getWidth() <= 0) || (getHeight() <= 0)) {
			// The stamp is cleared before returning, so an empty pane does not block the next tick
			// for two seconds.
			check_rendering = 0;
			return;
		}

		try {
			canvas3D.Render();
			// Rendering explicitly here and then reading the render window back is the only way
			// the scene reaches the screen, because interactor-triggered rendering is disabled in
			// init.
			vtkWindowToImageFilter w2if = new vtkWindowToImageFilter();
			w2if.SetInput(canvas3D.GetRenderWindow());
			w2if.SetInputBufferTypeToRGBA();
			w2if.Update();

			writer.SetInputData(w2if.GetOutput());
			// The reused PNG writer writes into memory, and GetResult then returns the encoded
			// bytes that ImageIO decodes below.
			writer.SetWriteToMemory(1);
			writer.Write();

			vtkUnsignedCharArray result = writer.GetResult();

			// vtkUnsignedCharArrayからjavaのbyte[]を取得する
			byte[] ret_ja = result.GetJavaArray();

			InputStream is = new ByteArrayInputStream(ret_ja);
			BufferedImage newBi = ImageIO.read(is);

			// The FX image is built on the calling Swing thread; only the ImageView update is
			// handed to the FX thread.
			Image img = SwingFXUtils.toFXImage(newBi, null);
			// A decoded image with zero width or height is dropped, leaving the previous frame on
			// screen.
			if ((img.getWidth() != 0) && (img.getHeight() != 0)) {
				Platform.runLater(() -> iv.setImage(img));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared after success and after a caught failure alike, so the next requested render can
		// proceed at once.
		check_rendering = 0;
	}

	/**
	 * 変更可能か。
	 *
	 * @return 変更可能な場合はtrue
	 */
	@Override
	public boolean isResizable() {
		// Lets parent layouts resize this pane; the canvas itself stays at its fixed size.
		return true;
	}

	/**
	 * ペインのサイズを設定する。（何もしない）
	 *
	 * @param w 幅
	 * @param h 高さ
	 */
	public void setSize(int w, int h) {
	}

	/**
	 * Returns the canvas3D.
	 *
	 * @return canvas3D
	 */
	public vtkCanvas getCanvas3D() {
		// Exposes the VTK canvas directly; renderer changes made through it are not recorded in
		// the actor lists and schedule no redraw.
		return canvas3D;
	}

	/**
	 * Returns the timerUpdate.
	 *
	 * @return timerUpdate
	 */
	public Timer getTimer() {
		// Null until renderStart has run.
		return timerUpdate;
	}

	/**
	 * 主要なアクターを追加する。
	 *
	 * @param actor vtkアクター
	 */
	public void addMainActor(final vtkProp actor) {
		// The body runs later on the Swing event thread, so the actor is not yet in the renderer
		// when this method returns.
		assert actor != null;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 既に追加されていないかチェック
				if (!actors.contains(actor)) {
					// レンダー一時停止
					renderPause();

					// アクターを追加
					canvas3D.GetRenderer().AddActor(actor);
					// Main actors are made non-pickable, so clicks cannot select them.
					actor.PickableOff();
					// リストに追加
					mainActors.add(actor);

					// レンダー再開
					renderResume();
				}
			}
		});
	}

	/**
	 * 主要なアクターを削除する。
	 *
	 * @param actor vtkアクター
	 */
	public void removeMainActor(final vtkProp actor) {
		// Does nothing if the actor was never recorded as a main actor.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 既に追加されているかチェック
				if (mainActors.contains(actor)) {
					// レンダー一時停止
					renderPause();

					// アクターを削除
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						// Removes the prop from the renderer only if the renderer still holds it,
						// while the list entry is dropped either way.
						canvas3D.GetRenderer().RemoveActor(actor);
					}
					// リストから削除
					mainActors.remove(actor);

					// インタラクターにスタイルを設定
					vtkRenderWindowInteractor iren = canvas3D.getRenderWindowInteractor();
					// The interaction style is assigned again after removal, and render() then
					// clears any pause and queues a redraw.
					if(iren != null) iren.SetInteractorStyle(style);
					render();
				}
			}
		});
	}

	/**
	 * 主要なアクターを全て削除する。
	 *
	 */
	private void clearMainActor() {
		// Private; close is its only caller here, and it uses renderPause and renderResume like
		// the public clear methods.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (mainActors.isEmpty()) {
					return;
				}

				// レンダー一時停止
				renderPause();

				// アクターを削除
				for (vtkProp actor : mainActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}

				// リストから削除
				mainActors.clear();

				// レンダー再開
				renderResume();
			}
		});
	}

	/**
	 * サブのアクターを追加する。
	 *
	 * @param actor vtkアクター
	 */
	public void addSubActor(final vtkProp actor) {
		// Same flow as addMainActor, except the actor is recorded in subActors.
		assert actor != null;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 既に追加されていないかチェック
				if (!actors.contains(actor)) {
					// レンダー一時停止
					renderPause();

					// アクターを追加
					canvas3D.GetRenderer().AddActor(actor);
					// Sub actors are also made non-pickable.
					actor.PickableOff();
					// リストに追加
					subActors.add(actor);

					// レンダー再開
					renderResume();
				}
			}
		});
	}

	/**
	 * サブのアクターを削除する。
	 *
	 * @param actor vtkアクター
	 */
	public void removeSubActor(final vtkProp actor) {
		// Mirrors removeMainActor for the sub-actor list.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// 既に追加されているかチェック
				if (subActors.contains(actor)) {
					// レンダー一時停止
					renderPause();

					// アクターを削除
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
					// リストから削除
					subActors.remove(actor);

					// インタラクターにスタイルを設定
					vtkRenderWindowInteractor iren = canvas3D.getRenderWindowInteractor();
					if(iren != null) iren.SetInteractorStyle(style);
					render();
				}
			}
		});
	}

	/**
	 * サブのアクターを全て削除する。
	 *
	 */
	public void clearSubActor() {
		// The emptiness check happens on the Swing event thread, so it sees the list after earlier
		// posted adds have run.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (subActors.isEmpty()) {
					return;
				}

				// レンダー一時停止
				renderPause();

				// アクターを削除
				for (vtkProp actor : subActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}

				// リストから削除
				subActors.clear();

				// レンダー再開
				renderResume();
			}
		});
	}

	/**
	 * オーバーレイテキストアクターを追加する。
	 *
	 * @param actor vtkテキストアクター
	 */
	public void addOverlayTextActor(final vtkTextActor actor) {
		// Unlike the main and sub methods, only the renderer call is posted to the Swing event
		// thread; the check, the list change and pause/resume all run on the caller's thread.
		assert actor != null;

		if (!actors.contains(actor)) {
			// レンダー一時停止
			renderPause();

			// アクターをレンダラーに追加
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					canvas3D.GetRenderer().AddActor(actor);
				}
			});
			// Text overlays are made non-pickable so clicks pass through them.
			actor.PickableOff();
			// リストに追加
			overlayActors.add(actor);

			// レンダー再開
			renderResume();
		}
	}

	/**
	 * オーバーレイテキストアクターを全て削除する。
	 *
	 */
	public void clearOverlayTextActor() {
		// The emptiness check runs on the caller's thread, while the renderer removal and the list
		// clear happen later on the Swing event thread.
		if (overlayActors.isEmpty()) {
			return;
		}

		// レンダー一時停止
		renderPause();

		// The resume below runs before this runnable, so the queued redraw may come before the
		// overlays are removed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// アクターを削除
				for (vtkTextActor actor : overlayActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}

				// リストから削除
				overlayActors.clear();
			}
		});

		// レンダー再開
		renderResume();
	}

	/**
	 * 汎用のアクターを追加する。（選択可能）
	 *
	 * @param actor vtkアクター
	 */
	public void addActor(final vtkProp actor) {
		// Pause and resume wrap the whole step, so a redraw is queued even when the actor is
		// already present.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				renderPause();

				// 既に追加されていないかチェック
				if (!actors.contains(actor)) {
					// アクターをレンダラーに追加
					canvas3D.GetRenderer().AddActor(actor);
					// General actors are the only category made pickable, so they alone can become
					// the picked actor.
					actor.PickableOn();
					// リストに追加
					actors.add(actor);
				}
				renderResume();
			}
		});
	}

	/**
	 * 汎用のアクターを削除する。
	 *
	 * @param actor vtkアクター
	 */
	public void removeActor(final vtkProp actor) {
		// 既に追加されているかチェック
		if (actors.contains(actor)) {
			// レンダー一時停止
			renderPause();

			// アクターを削除
			if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
				// The presence check and the list removal run on the caller's thread; only the
				// renderer removal is posted to the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				});
			}

			// リストから削除
			actors.remove(actor);

			// レンダー再開
			renderResume();
		}
	}

	/**
	 * 汎用のアクターを全て削除する。
	 *
	 */
	public void clearAllActor() {
		// Removes only the props recorded in the general actors list, leaving main, sub and
		// overlay actors in place.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (actors.isEmpty()) {
					return;
				}

				// レンダー一時停止
				renderPause();

				// アクターを削除
				for (vtkProp actor : actors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}

				// リストから削除
				actors.clear();

				// レンダー再開
				renderResume();
			}
		});
	}

	/**
	 * カメラ方角の定義
	 */
	public enum CameraDir {
		/**
		 * N and P give the negative or positive side of the named axis that the camera is placed
		 * on.
		 */
		NX, PX, NY, PY, NZ, PZ
	}

	/**
	 * カメラを設定する。
	 *
	 */
	public void setCamera(CameraDir dir) {
		// Returns without change when there is no renderer, no active camera or no main actor; it
		// never sets an update flag itself.
		if (canvas3D.GetRenderer() == null) {
			return;
		}
		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null) {
			return;
		}
		if (mainActors.isEmpty()) {
			return;
		}

		// The bounds start inverted, so the first actor's bounds replace them. Example: x ranges
		// [0,2] and [1,5] give [0,5] and a centre x of 2.5.
		double[] bounds = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (vtkProp mainactor : mainActors) {
			double[] bnds = mainactor.GetBounds();

			// バウンスサイズの最大値、最小値を算出
			bounds[0] = Math.min(bounds[0], bnds[0]);
			bounds[1] = Math.max(bounds[1], bnds[1]);
			bounds[2] = Math.min(bounds[2], bnds[2]);
			bounds[3] = Math.max(bounds[3], bnds[3]);
			bounds[4] = Math.min(bounds[4], bnds[4]);
			bounds[5] = Math.max(bounds[5], bnds[5]);
		}

		// バウンスセンターを算出
		double[] center = {
		((bounds[1] + bounds[0]) / 2.0), ((bounds[3] + bounds[2]) / 2.0), ((bounds[5] + bounds[4]) / 2.0) };

		// カメラ方向に設定
		double distance = cam.GetDistance();
		// Keeps the current camera distance but moves the camera onto the chosen axis through the
		// centre of the main actors.
		cam.SetFocalPoint(center);
		switch (dir) {
		case NX:
			cam.SetPosition(center[0] - distance , center[1], center[2]);
			// The view-up vector here points along -Y, scaled by the distance; PX, NZ and PZ use
			// the same direction.
			cam.SetViewUp(0, -distance, 0);
			break;
		case PX:
			cam.SetPosition(center[0] + distance , center[1], center[2]);
			cam.SetViewUp(0, -distance, 0);
			break;
		case NY:
			cam.SetPosition(center[0], center[1] - distance, center[2]);
			// When looking along Y, -Y would be parallel to the view direction, so +Z is used as
			// up instead.
			cam.SetViewUp(0, 0, distance);
			break;
		case PY:
			cam.SetPosition(center[0], center[1] + distance, center[2]);
			cam.SetViewUp(0, 0, distance);
			break;
		case NZ:
			cam.SetPosition(center[0], center[1], center[2] - distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		case PZ:
			cam.SetPosition(center[0], center[1], center[2] + distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		default:
			break;
		}

		// The reset refits the view to the scene from the new direction and sets the stored zoom
		// back to 1.0.
		resetCamera();
	}

	/**
	 * カメラを設定する。
	 *
	 */
	public void setCamera(double[] pos, double[] up) {
		// The position is copied and later normalised, so only its direction matters; a null or
		// wrong-length position leaves the camera unchanged.
		if ((pos == null) || (pos.length != 3)) {
			return;
		}
		final double[] position = { pos[0], pos[1], pos[2] };
		final double[] upvector = new double[3];
		// An up vector that is null or not of length 3 defaults to (0,-1,0).
		if ((up == null) || (up.length != 3)) {
			upvector[0] = 0;
			upvector[1] = -1;
			upvector[2] = 0;
		} else {
			upvector[0] = up[0];
			upvector[1] = up[1];
			upvector[2] = up[2];
		}

		if (canvas3D.GetRenderer() == null) {
			return;
		}
		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null) {
			return;
		}
		if (mainActors.isEmpty()) {
			return;
		}

		// Requires at least one main actor, like the axis overload, although the focal point is
		// the origin rather than the actors' centre.
		vtkMath vtkmath = new vtkMath();

		// 位置ベクトルを正規化する
		vtkmath.Normalize(position);

		// 上を揃える
		final double[] tempAxis = new double[3];
		// tempAxis = up × position, and then the new up is pos × tempAxis, which removes the part
		// of up that lies along the viewing direction.
		vtkmath.Cross(upvector, position, tempAxis);
		vtkmath.Cross(pos, tempAxis, upvector);

		// The camera looks at the origin from one unit away, and resetCamera then moves it along
		// that line so the scene fits.
		cam.SetFocalPoint(0, 0, 0);
		cam.SetPosition(position);
		cam.SetViewUp(upvector);

		// As in the axis overload, no update flag is set here.
		resetCamera();
	}

	/**
	 * カメラを既定の位置に設定する。
	 *
	 */
	public void setDefaultCameraPos() {
		// The first timer tick with a sized canvas calls this through the init flag. These vectors
		// give a view direction of about (0.21,-0.62,-0.76) from the origin.
		setCamera(new double[] {50.6, -147.7, -181.5 }, new double[] { -0.0, -0.90, 0.4 });
		// The zoom is applied after the reset inside setCamera, so the stored zoom ends at 2.0; it
		// is applied even when setCamera returns early.
		zoomCamera(2.0);
	}

	/**
	 * カメラをリセットする。
	 *
	 *
	 */
	public void resetCamera() {
		// Used after each camera placement; besides refitting, it resets the stored zoom factor to
		// 1.0.
		log.trace("3D resetCamera");
		canvas3D.resetCamera();

		// ズーム値をクリアする
		zoomFactor = 1.0;
	}

	/**
	 * カメラのズーム値を調整する。
	 *
	 * @param factor ズーム値
	 */
	public void zoomCamera(double factor) {
		// vtkCamera.Zoom is relative to the current view, while zoomFactor keeps only the last
		// argument. Example: zoom 2 and then 1.5 magnifies three times, yet the getter returns
		// 1.5.
		if (canvas3D.GetRenderer() == null) {
			return;
		}
		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null) {
			return;
		}

		// ズーム値を保持
		zoomFactor = factor;

		// ズーム値を設定
		cam.Zoom(factor);
	}

	/**
	 * カメラのズーム値を取得する。
	 *
	 * @return カメラズーム値
	 */
	public double getZoomCameraFactor() {
		// Returns the last value passed to zoomCamera since the last camera reset, or 1.0 after a
		// reset.
		return zoomFactor;
	}

	/**
	 * カメラの距離を設定する。
	 *
	 * @param length カメラ距離
	 */
	public void setCameraDistance(double length) {
		// The float literal makes no difference here, since it is widened to double for the
		// comparison.
		if (length <= 0.0f) {
			length = DEFAULT_CAMERA_DISTANCE;
		}

		if (canvas3D.GetRenderer() == null) {
			return;
		}
		// Unlike the other camera methods, the camera is not checked for null here.
		vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();

		// カメラの現在の注視位置とカメラ位置からベクトルを算出
		double[] camFocal = cam.GetFocalPoint();
		double[] camPos = cam.GetPosition();
		// vec points from the camera to the focal point, so subtracting length·vec from the focal
		// point keeps the viewing direction.
		double[] vec = { camFocal[0] - camPos[0], camFocal[1] - camPos[1], camFocal[2] - camPos[2] };

		// ベクトルを単位ベクトルにする
		vtkMath vtkmath = new vtkMath();
		vtkmath.Normalize(vec);

		// 注視位置から視線方向の逆向きに指定された長さだけ離れた位置をカメラの位置に設定する
		double[] newCamPos = { camFocal[0], camFocal[1], camFocal[2] };
		// Example: focal point (0,0,0), camera at (0,0,10), vec (0,0,-1) and length 20 give a new
		// position of (0,0,20).
		for (int n = 0; n < 3; ++n) {
			newCamPos[n] -= (length * vec[n]);
		}
		// Only the position changes; the focal point and view up stay as they were, and no redraw
		// is requested.
		cam.SetPosition(newCamPos);
	}

	/**
	 * フレームをフォーカスする。
	 *
	 */
	public void setFocus() {
		// The key handlers are on the image view, so it must own focus for key events to reach
		// VTK.
		if (!iv.focusedProperty().get()) {
			iv.requestFocus();
		}
	}

	/**
	 * レンダーは始まっているか。
	 *
	 * @return レンダーが開始済みである場合は true
	 */
	public boolean isRenderStarted() {
		// True once renderStart has created the timer; close stops the timer but leaves the field
		// set, so this still returns true afterwards.
		return timerUpdate != null;
	}

	/**
	 * レンダーを開始する。
	 *
	 */
	public void renderStart() {
		// The guard keeps the handlers and the timer from being created twice.
		if (timerUpdate != null) {
			log.trace("already render started!!!");
			return;
		}

		log.trace("3d pane - render start");
		// Binding the fit sizes to the pane makes the fixed-size snapshot scale with the pane,
		// keeping its ratio.
		iv.fitWidthProperty().bind(widthProperty());
		iv.fitHeightProperty().bind(heightProperty());

		addEvents();

		// javax.swing.Timer calls actionPerformed on the Swing event thread, the same thread where
		// the posted actor runnables run.
		timerUpdate = new Timer(updateInterval, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// While paused, all flags, including init and need, are kept, so the request is
				// served after renderResume.
				if (needUpdateFlags.contains(needUpdate.never)) {
					return;
				}
				// The flags are kept as well until the AWT canvas has a size: VTK's first render sizes
				// its X window to the canvas and, for a size of 0, waits for an X event that never comes.
				if (canvas3D.getWidth() <= 0 || canvas3D.getHeight() <= 0) {
					return;
				}
				// Clearing all flags also drops a pending need, because updateImage_imp below
				// draws the current state anyway.
				if (needUpdateFlags.contains(needUpdate.init)) {
					// 一度だけ実行
					needUpdateFlags.clear();

					// カメラを初期位置に設定する
					setDefaultCameraPos();

					// vtkの画面を更新する
					updateImage_imp();
				} else if (needUpdateFlags.contains(needUpdate.need)) {
					// 一度だけ実行
					needUpdateFlags.clear();

					// vtkの画面を更新する
					updateImage_imp();
				}
			}
		});
		// The first tick comes one interval after start, giving the hidden canvas time to be laid
		// out.
		timerUpdate.setInitialDelay(updateInterval);
		timerUpdate.start();
	}

	/**
	 * レンダリングを実行する。
	 *
	 */
	public void render() {
		// Same as renderResume, so calling it also ends any pause that is in effect.
		renderResume();
	}

	/**
	 * Passes the rate directly to the VTK render window.
	 */
	public void setDesiredUpdateRate(double rate) {
		canvas3D.GetRenderWindow().SetDesiredUpdateRate(rate);
	}

	/**
	 * レンダリングを一時停止する。
	 *
	 */
	public void renderPause() {
		// Has no effect before renderStart; a pause requested then is not remembered.
		if (timerUpdate == null) {
			return;
		}
		// Pauses do not nest: a single renderResume ends any number of pauses.
		needUpdateFlags.add(needUpdate.never);
	}

	/**
	 * レンダリングを再開する。
	 *
	 */
	public void renderResume() {
		// Every resume also queues a redraw, so each pause/resume pair causes one render on a
		// later tick.
		needUpdateFlags.remove(needUpdate.never);
		needUpdateFlags.add(needUpdate.need);
	}

	/**
	 * スクリーンショットを取り込む。
	 *
	 * @return 取り込んだ画像
	 */
	public BufferedImage capture() {
		// Returns the image view's current content at its on-screen size, without rendering again;
		// JavaFX requires snapshot to be called on the FX application thread.
		WritableImage wi = iv.snapshot(new SnapshotParameters(), null);
		return SwingFXUtils.fromFXImage(wi, null);
	}

	@Override
	public void close() {
		// Most of the clears are posted to the Swing event thread and run after this method
		// returns, when the timer is already stopped.
		try {
			clearAllActor();
			clearMainActor();
			clearSubActor();
			clearOverlayTextActor();
			// レンダリングを一時停止
			needUpdateFlags.add(needUpdate.never);
			// タイマーを停止
			if ((timerUpdate != null) && timerUpdate.isRunning()) {
				timerUpdate.stop();
			}
			needUpdateFlags.clear();
		} catch (Throwable e) {
			log.trace("finalize : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * フレーム上でマウスホイールが動かされた時の処理
	 *
	 * @param e マウスホイールイベント
	 */
	private void mouseWheelEvent(ScrollEvent e) {
		// The wheel event gets no button, so VTK treats it as a plain wheel zoom.
		int modifiers = 0;
		int button = MouseWheelEvent.NOBUTTON;
		int scrollType = MouseWheelEvent.WHEEL_UNIT_SCROLL;
		// For wheel scrolling the FX touch count is normally zero, and it is used for both the
		// scroll amount and the click count.
		int scrollAmount = e.getTouchCount();
		// The cast applies before the negation. JavaFX deltaY is positive when scrolling up, and
		// AWT rotation is negative for that direction, so deltaY 39.7 becomes -39.
		int wheelRotation =  (int)e.getDeltaY() * -1;
		if (e.isShiftDown()) modifiers += InputEvent.SHIFT_DOWN_MASK;
		if (e.isAltDown())     modifiers += InputEvent.ALT_DOWN_MASK;
		if (e.isControlDown())    modifiers += InputEvent.CTRL_DOWN_MASK;
        // The event is built with canvas3D as its source and sent straight to the canvas handler,
        // not through the AWT event queue.
        MouseWheelEvent mwe = new MouseWheelEvent(canvas3D, button,
        		System.currentTimeMillis(), modifiers,
        		(int)e.getX(), (int)e.getY(), e.getTouchCount(), false, scrollType, scrollAmount, wheelRotation);

		// A redraw is requested right after forwarding, because the canvas does not render on its
		// own.
		canvas3D.mouseWheelMoved(mwe);

		// VTKの画面を更新する
		needUpdateFlags.add(needUpdate.need);

		// ホイール操作の後に離し処理を実行する
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D,
				0, System.currentTimeMillis(), modifiers, 0, 0, 1, false);
		// A release with id 0 at (0,0) follows every wheel step, so the canvas does not keep a
		// drag or interaction state started by the wheel.
		canvas3D.mouseReleased(event);
	}

	/**
	 * マウスイベントをVTKの形式に変換して返す。
	 *
	 * @param e マウスイベント
	 * @return VTK形式のイベント
	 */
	private synchronized java.awt.event.MouseEvent convertMouseEvent(final  MouseEvent e) {
		// synchronized on this pane; all callers are handlers attached in addEvents.
		int modifiers = 0;
		// Stays -1 for NONE and for any button other than primary, middle or secondary.
		int button = -1; // ボタンなし

		if (e.getButton() == MouseButton.PRIMARY)
			button = 0;
		if (e.getButton() == MouseButton.MIDDLE)
			button = 1;
		if (e.getButton() == MouseButton.SECONDARY)
			button = 2;

		if (e.isShiftDown()) modifiers += InputEvent.SHIFT_DOWN_MASK;
		if (e.isAltDown()) modifiers += InputEvent.ALT_DOWN_MASK;
		if (e.isControlDown()) modifiers += InputEvent.CTRL_DOWN_MASK;
		if (e.getButton() == MouseButton.PRIMARY) modifiers += InputEvent.BUTTON1_DOWN_MASK;
		if (e.getButton() == MouseButton.MIDDLE) modifiers += InputEvent.BUTTON2_DOWN_MASK;
		if (e.getButton() == MouseButton.SECONDARY) modifiers += InputEvent.BUTTON3_DOWN_MASK;

		// The image view shows the fixed-size canvas scaled, so its points are scaled back to it.
		double sx = CANVAS_SIZE.width / iv.getLayoutBounds().getWidth();
		// Example: with a canvas 1080 wide shown in a view 540 wide, sx is 2.0, so an FX x of 100
		// becomes 200 in canvas pixels.
		double sy = CANVAS_SIZE.height / iv.getLayoutBounds().getHeight();
	        // The button number is passed as the AWT event's id argument, and the click count
	        // comes from JavaFX.
	        java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D, button,
	        		System.currentTimeMillis(), modifiers,
	        		(int)(e.getX() * sx), (int)(e.getY() * sy), e.getClickCount(), false);

	        // Only events that carry a button request a redraw; plain moves and enters or exits do
	        // not.
	        if (button != -1) {
				// VTKの画面を更新する
			needUpdateFlags.add(needUpdate.need);
	        }

	        return event;
	}

	/**
	 * キーボードイベントをJava2Dの形式に変換して返す。
	 *
	 * @param e キーボードイベント
	 * @return Java2D形式のイベント
	 */
	private java.awt.event.KeyEvent convertKeyEvent(KeyEvent e) {
		// Every converted key event gets id 0 and the current time, whatever JavaFX event type it
		// came from.
		int id = 0;
		long when = System.currentTimeMillis();
		int modifiers = 0;

		if (e.isShiftDown()) modifiers +=  InputEvent.SHIFT_DOWN_MASK;
		if (e.isControlDown()) modifiers += InputEvent.CTRL_DOWN_MASK;
		if (e.isAltDown()) modifiers += InputEvent.ALT_DOWN_MASK;

		// Only the first character of the JavaFX character string is used.
		char keychar = e.getCharacter().charAt(0);
		// The key code is the char's numeric value, for example 'r' gives 114, not a VK_ constant
		// from a key table.
		int keycode = Integer.valueOf(keychar);
		log.trace("3dpane "+ getName() + " key event " + keycode);
		// The same code and character are used whether the event was typed, pressed or released,
		// and each one requests a redraw.
		java.awt.event.KeyEvent event = new java.awt.event.KeyEvent(canvas3D, id, when, modifiers, keycode, keychar);

		// VTKの画面を更新する
		needUpdateFlags.add(needUpdate.need);

		return event;
	}

	@Override
	public String toString() {
		// The geometry shows layout position and preferred size, together with the canvas size and
		// the number of entries in each actor list, for logging.
		return String.format("%s - geo %dx%dx%dx%d  visible %s  canvas size %d x %d (MainActor %d, SubActor %d, overlay %d, actor %d)",
		super.toString(), (int) getLayoutX(), (int) getLayoutY(), (int) getPrefWidth(), (int) getPrefHeight(),
		isVisible() ? "T" : "F", canvas3D.getSize().width, canvas3D.getSize().height, mainActors.size(), subActors.size(),
		overlayActors.size(), actors.size());
	}


	/**
	 * The name appears only in key-event trace messages; it starts empty.
	 */
	public String getName() {
		return name;
	}


	/**
	 * Any string is stored as given, including null.
	 */
	public void setName(String name) {
		this.name = name;
	}
}

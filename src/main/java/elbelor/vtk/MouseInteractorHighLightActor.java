/*
 * Picks the actor under a left click and highlights it, putting the previous pick back first.
 * OnLeftButtonDown runs a prop pick on the Swing event thread and hands the result to pick, then
 * reports the new pick to the optional listener. pick keeps lastPickedActor and a deep copy of its
 * original property, so each new pick, or a click on empty space, restores the old look. close
 * deletes that copy, so pick must not run after close.
 */
package elbelor.vtk;

import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderer;

public class MouseInteractorHighLightActor extends vtkInteractorStyleTrackballCamera implements AutoCloseable {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * javafx.scene.paint.Color channels already run 0..1, so pick passes them straight to
	 * SetColor: (1, 0, 0) gives pure red.
	 */
	Color colorPicked = new Color(1, 0, 0, 1);
	Color colorPickedSpecular = new Color(1, 1, 1, 1);
	GetPickedActorListener lsnrGetPickedActor = null;
	private vtkActor lastPickedActor = null;
	/**
	 * Holds copied property values, not a shared reference, so the highlight edits made in pick
	 * never reach this backup.
	 */
	private vtkProperty lastPickedProperty = new vtkProperty();

	public void setLsnrGetPickedActor(GetPickedActorListener lsnr) {
		this.lsnrGetPickedActor = lsnr;
	}

	public void close() {
		if (lastPickedProperty != null) {
			lastPickedProperty.Delete();
			lastPickedProperty = null;
		}
	}

	@Override
	public void OnLeftButtonDown() {
		// Get the location of the click (in window coordinates)
		final int[] clickPos = this.GetInteractor().GetEventPosition();

		// Pick from this location.
		final vtkRenderer renderer = this.GetInteractor().GetRenderWindow().GetRenderers().GetFirstRenderer();
		try {
			// invokeAndWait blocks until the pick and the listener call finish, so the listener
			// sees lastPickedActor already updated; any exception it throws lands in the catch
			// below.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					vtkPropPicker picker = new vtkPropPicker();
					picker.Pick(clickPos[0], clickPos[1], 0, renderer);
					pick(picker.GetActor());
					if (lsnrGetPickedActor != null) {
						log.trace("style setPickedActor - " + lastPickedActor);
						lsnrGetPickedActor.setPickedActor(lastPickedActor);
					}
				}
			});
		} catch (Exception e) {
			log.trace("mouse pick segmentation : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void pick(vtkActor actor) {
		// Clicking the same actor again, or empty space twice (null == null), returns early and
		// keeps the current highlight, or the lack of one.
		if (lastPickedActor == actor) {
			// Do not do anything if already picked
			return;
		}

		// restore the previously picked actor's original properties
		if (lastPickedActor != null) {
			lastPickedActor.GetProperty().DeepCopy(lastPickedProperty);
		}

		lastPickedActor = actor;
		if (lastPickedActor != null) {
			log.trace("Picked");
			// backup current properties
			lastPickedProperty.DeepCopy(lastPickedActor.GetProperty());
			// highlight the picked actor
			lastPickedActor.GetProperty().SetColor(colorPicked.getRed(), colorPicked.getGreen(), colorPicked.getBlue());
			lastPickedActor.GetProperty().SetDiffuse(1.0);
			lastPickedActor.GetProperty().SetSpecular(1.0);
			lastPickedActor.GetProperty().SetSpecularColor(colorPickedSpecular.getRed(), colorPickedSpecular.getGreen(),
					colorPickedSpecular.getBlue());
			lastPickedActor.GetProperty().SetSpecularPower(200.0);

		} else {
			log.trace("No-Picked");
		}
	}

	public interface GetPickedActorListener {
		void setPickedActor(vtkActor actor);
	}
}

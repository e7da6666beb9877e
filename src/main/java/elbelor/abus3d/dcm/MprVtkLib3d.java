/*
 * Adds 3D rendering and segmentation masking on top of the multiplanar reconstruction base class.
 * Each slice request looks up the segmentation registered under the current key in the Seg3DSet
 * singleton and returns that segmentation's mask applied to the loaded volume, or null when
 * nothing is registered. A successful createVolume also configures a GPU ray-cast volume actor
 * with fixed colour and opacity transfer functions. Call setSegKey before requesting slices, and
 * call createVolume before getVolumeActor.
 */
package elbelor.abus3d.dcm;

import java.awt.image.BufferedImage;
import java.util.Optional;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.MprVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.vm.ViewportMpr;

import vtk.vtkColorTransferFunction;
import vtk.vtkPiecewiseFunction;
import vtk.vtkProp3D;
import vtk.vtkSmartVolumeMapper;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

public class MprVtkLib3d extends MprVtkLib {

	protected vtkSmartVolumeMapper volumeMapper = new vtkSmartVolumeMapper();
	protected vtkVolume vol = new vtkVolume();

	/**
	 * Starts as SegKey.EMPTY and is looked up again on every slice call, so a new key takes effect
	 * on the next request.
	 */
	protected SegKey key = SegKey.EMPTY;

	public SegKey getSegKey() {
		return key;
	}

	public void setSegKey(SegKey key) {
		this.key = key;
	}

	/**
	 * Returns null when no Seg3D is registered under key; otherwise z is used as the slice index
	 * on the XY plane of the parent's volume.
	 */
	@Override
	public BufferedImage z2xy(int z) {
		Optional<Seg3D> seg = Seg3DSet.getInstance().get(key);
		return seg.map((s) -> s.applyMask(ViewportMpr.MPRPLANE.XY, z, volume)).orElse(null);
	}

	/**
	 * An x index selects a slice on the ZY plane.
	 */
	@Override
	public BufferedImage x2yz(int x) {
		Optional<Seg3D> seg = Seg3DSet.getInstance().get(key);
		return seg.map((s) -> s.applyMask(ViewportMpr.MPRPLANE.ZY, x, volume)).orElse(null);
	}

	/**
	 * A y index selects a slice on the XZ plane.
	 */
	@Override
	public BufferedImage y2zx(int y) {
		Optional<Seg3D> seg = Seg3DSet.getInstance().get(key);
		return seg.map((s) -> s.applyMask(ViewportMpr.MPRPLANE.XZ, y, volume)).orElse(null);
	}

	// builds the 3D volume actor once the volume has been created
	@Override
	public boolean createVolume(Enums.MGViewPosition type, ProgressListener lsnr) {
		// The actor is built only after the parent reports success, so the mapper is never
		// configured from a failed load.
		boolean result = super.createVolume(type, lsnr);
		if (result) {
			createVolumeActor();
		}

		return result;
	}

	/**
	 * Reuses the same mapper and vol fields but creates new property and transfer-function
	 * objects, so a repeated call reconfigures the existing actor. Input data is attached only
	 * when a volume exists; otherwise the mapper is left without input.
	 */
	protected void createVolumeActor() {
		volumeMapper.SetBlendModeToComposite();
		if (hasVolume()) {
			volumeMapper.SetInputData(volume);
		}

		volumeMapper.SetScalarModeToUsePointData();
		volumeMapper.AutoAdjustSampleDistancesOn();
		volumeMapper.SetRequestedRenderModeToGPU();
		volumeMapper.SetInterpolationModeToLinear();
		volumeMapper.InteractiveAdjustSampleDistancesOn();
		vtkVolumeProperty volumeProperty = new vtkVolumeProperty();

		// Color
		vtkColorTransferFunction colorTransfer = new vtkColorTransferFunction();

		// Colour runs from light grey at 44.7 through a pink tone at 56.4924 to deep red at 255.
		colorTransfer.AddRGBPoint(44.7, 0.865, 0.865, 0.865);
		colorTransfer.AddRGBPoint(56.4924, 0.83, 0.71, 0.73);
		colorTransfer.AddRGBPoint(255, 0.705882, 0.0156863, 0.14902);

		volumeProperty.SetColor(colorTransfer);

		// OPACITY
		vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();

		// Opacity stays zero up to 60.0626, rises to about 0.05 between 78.2711 and 165.386, and
		// returns to zero at 194.823.
		opacity.AddPoint(0, 0.0);
		opacity.AddPoint(60.0626, 0.0);
		opacity.AddPoint(78.2711, 0.048913);
		opacity.AddPoint(165.386, 0.05);
		opacity.AddPoint(194.823, 0.0);

		volumeProperty.SetScalarOpacity(opacity);

		volumeProperty.ShadeOn();
		volumeProperty.SetAmbient(0.5);
		volumeProperty.SetDiffuse(2.0);
		volumeProperty.SetSpecular(0.5);

		vol.SetMapper(volumeMapper);
		vol.SetProperty(volumeProperty);
		// Picking is switched off, so pick operations ignore the volume.
		vol.PickableOff();
	}

	/**
	 * Returns null until a volume has been created, so callers must check before adding the actor
	 * to a renderer.
	 */
	public vtkProp3D getVolumeActor() {
		if (!hasVolume()) {
			return null;
		}

		return vol;
	}
}

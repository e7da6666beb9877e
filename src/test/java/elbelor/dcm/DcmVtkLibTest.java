package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;

class DcmVtkLibTest {

	static File sample(String name) throws Exception {
		return new File(DcmVtkLibTest.class.getResource("/samples/" + name).toURI());
	}

	/** Opening an ABUS file as Abus3DCtr.OpenFile and LayoutViewModel3d.loadDcm do. */
	@Test
	void readsAbusVideoDicom(@TempDir Path tmp) throws Exception {
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(sample("abus_L_CC.dcm"));
		assertTrue(lib.isDcmFile());
		assertTrue(lib.isValid());
		DcmDataSet ds = lib.loadDataSet();
		assertEquals("BREAST-MAMMOUS", ds.findValue("BodyPartExamined", ""));
		assertEquals("L", ds.findValue("ImageLaterality", ""));
		assertEquals("CC", ds.findValue("ViewPosition", ""));
		assertEquals("1.2.840.10008.1.2.4.102", ds.findValue("TransferSyntaxUID", ""));
		assertTrue(ds.IsVideoDicom());
		// the nipple JSON of the private element comes through as bytes
		assertTrue(new String(ds.find("0029", "0035").GetBinary()).trim().startsWith("{\"model\""));

		List<DicomImage> frames = lib.loadVideo(ds, tmp.toString(), true, null);
		assertEquals(48, frames.size());
		assertTrue(new File(lib.getExternalPath()).length() > 200_000);
		DicomImage mid = frames.get(24);
		assertSame(ds, mid.getDs());
		assertEquals(128, mid.getBi().getWidth());
		assertEquals(96, mid.getBi().getHeight());
		// darkest 5x5 block of the middle frame lies at the mass near column 64, row 50
		int bestX = 0, bestY = 0;
		long best = Long.MAX_VALUE;
		for (int y = 0; y + 5 <= 96; y++) {
			for (int x = 0; x + 5 <= 128; x++) {
				long sum = 0;
				for (int j = 0; j < 5; j++)
					for (int i = 0; i < 5; i++)
						sum += mid.getBi().getRaster().getSample(x + i, y + j, 0);
				if (sum < best) { best = sum; bestX = x + 2; bestY = y + 2; }
			}
		}
		assertEquals(64, bestX, 8);
		assertEquals(50, bestY, 8);

		lib.setFile(sample("abus_R_MLO.dcm"));
		ds = lib.loadDataSet();
		assertEquals("R", ds.findValue("ImageLaterality", ""));
		assertEquals("MLO", ds.findValue("ViewPosition", ""));
	}

	@Test
	void refusesNonDicom() throws Exception {
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(sample("not_dicom.dcm"));
		assertFalse(lib.isDcmFile());
		assertFalse(lib.isValid());
		assertFalse(lib.isDcmFile(new File("no/such/file.dcm")));
		assertNull(lib.loadDataSet());
	}
}

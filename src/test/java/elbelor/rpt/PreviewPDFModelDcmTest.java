package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.mod.StudyModel;

/** The report's DICOM export, read back with dcmtk's dcmdump. */
class PreviewPDFModelDcmTest {

	@Test
	void pdfExportReadsWithDcmdump(@TempDir Path tmp) throws Exception {
		File pdf = tmp.resolve("report.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(72, 36)));
			doc.save(pdf);
		}
		StudyModel smo = new StudyModel();
		smo.setPid("P0001");
		smo.setPnm("홍^길동");
		smo.setStdinstuid("1.2.826.0.1.3680043.10.999.1");
		smo.setModality("US");
		File dcm = tmp.resolve("out/report.dcm").toFile();

		assertTrue(PreviewPDFModel.Pdf2dcm(smo, "1.2.826.0.1.3680043.10.999.1.5", 4, pdf.getPath(), dcm.getPath()));

		Process p = new ProcessBuilder("dcmdump", "+L", dcm.getPath()).redirectErrorStream(true).start();
		// dcmtk knows no "ISO_IR 149"; the name's bytes are printed as they are (EUC-KR)
		String dump = new String(p.getInputStream().readAllBytes(), "EUC-KR");
		assertEquals(0, p.waitFor(), dump);
		assertTrue(dump.contains("(0002,0002) UI =EncapsulatedPDFStorage"), dump);
		assertTrue(dump.contains("(0002,0010) UI =LittleEndianExplicit"), dump);
		assertTrue(dump.contains("(0010,0020) LO [P0001]"), dump);
		assertTrue(dump.contains("(0010,0010) PN [홍^길동]"), dump);
		assertTrue(dump.contains("(0020,0011) IS [5]"), dump);
		assertTrue(dump.contains("(0028,0010) US 150"), dump);
		assertTrue(dump.contains("(0042,0011) OB 25\\50\\44\\46"), dump);
	}
}

package elbelor.util.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysUtil {
    protected static Logger log = LoggerFactory.getLogger(SysUtil.class);

    /**
     * 소스경로, 목적지경로, 덮어씌우기여부, 제외경로(null 가능)
     * @param pSourcePath
     * @param pDestinationPath
     * @param pOverWrite
     * @param pExceptionPath
     * @throws IOException
     */
    public static void copyDirectory( String pSourcePath, String pDestinationPath, Boolean pOverWrite, List<String> pExceptionPath ) throws IOException {
        File sourceDir = new File(pSourcePath);
        File destinationDir = new File(pDestinationPath);

        // 예외처리 경로에 해당되는 source일 경우 Copy 안함
        if (pExceptionPath != null && pExceptionPath.contains(pSourcePath)) {
            return;
        }

        // Source Path가 Directory일 경우만 진행
        if (sourceDir.isDirectory() && sourceDir.exists()) {
            String[] sourceDirFiles = sourceDir.list();
            // Directory가 없으면 만들어준다
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            // Directory 안의 파일을 Loop로 돌면서 하위 Directory는 다시 copyDirectory 실행
            for (int i = 0; i < sourceDirFiles.length; i++) {
                String sourceDirPath = pSourcePath + File.separatorChar + sourceDirFiles[i];
                String destinationDirPath = pDestinationPath + File.separatorChar + sourceDirFiles[i];

                // 예외처리 경로에 해당되는 source일 경우 Copy 안함
                if (pExceptionPath != null && pExceptionPath.contains(sourceDirPath)) {
                    continue;
                }

                File sFile = new File(sourceDirPath);
                File dFile = new File(destinationDirPath);

                if (sFile.isDirectory()) {
                    copyDirectory(sourceDirPath, destinationDirPath, pOverWrite, pExceptionPath);
                } else {

                    byte[] fileBuf = new byte[8192];
                    if (pOverWrite) {
                        try (InputStream in = new FileInputStream(sFile);
                             OutputStream out = new FileOutputStream(dFile)) {

                        int bufLength;
                        while ((bufLength = in.read(fileBuf)) > 0) {
                            out.write(fileBuf, 0, bufLength);
                        }

                        }
                    } else if (!pOverWrite && !dFile.exists()) {
                        try (InputStream in = new FileInputStream(sFile);
                             OutputStream out = new FileOutputStream(dFile)) {

                        int bufLength;
                        while ((bufLength = in.read(fileBuf)) > 0) {
                            out.write(fileBuf, 0, bufLength);
                        }

                        }
                    }
                }
            }
        }
    }

    /**
     * 드라이브 공간 얻기
     * @param drv
     * @return drive.usable, drive.total
     */
    public static Pair<Long, Long> getDriveSpace(String drv) {
        Pair<Long, Long> pair = new Pair<Long, Long>();
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            // drv is compared with the first three characters of each root name, e.g. "C:\". If no
            // root matches, the pair is returned without set being called.
            if ( root.toString().length() < 3 || !root.toString().substring(0, 3).equals(drv) )
                continue;

            FileStore store;
            try {
                store = Files.getFileStore(root);
                pair.set(store.getUsableSpace(), store.getTotalSpace());
            } catch (IOException e) {
                log.trace( "getDriveSpace : " + e.getMessage() );
            }
            // Only the first matching root is examined, even when reading its store failed.
            break;
        }
        return pair;
    }

    public static String chkMemory() {
        // These values are in bytes. The MB figures below come from dividing by 1024*1024.
        long heapMb =  Runtime.getRuntime().totalMemory();
        long freeMb =  Runtime.getRuntime().freeMemory();
        long usageMb =  heapMb - freeMb;

        float fheap = (heapMb/(1024f*1024));
        float ffree = (freeMb/(1024f*1024));
        float fusage = (usageMb/(1024f*1024));

        String memoryInfo = String.format("heap:%.02fMB, usage:%.02fMB, free:%.02fMB,", fheap, fusage, ffree);
        return memoryInfo;
    }

    public static Object loadDynJarClass( File f, String clsnm ) {
        Object instance = null;
        try {
            // On any of the caught failures the method returns null. The class needs a public
            // no-argument constructor.
            URLClassLoader clsLoader = URLClassLoader.newInstance(new URL[] { f.toURI().toURL() });

            Class<?> cls = clsLoader.loadClass(clsnm);
            Constructor<?> constructor;
            constructor = cls.getConstructor();
            instance = constructor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | MalformedURLException e) {
            log.trace( "loadDynJarClass : " + e.getMessage() );
            e.printStackTrace();
        }
        return instance;
    }

    public static void deleteDirectory(File folder) {
        File[] files = folder.listFiles();
        if(files!=null) { //null if not a directory or on I/O error
            for(File f: files) {
                if(f.isDirectory()) {
                    // Children are removed before the folder itself, since a directory has to be
                    // empty to be deleted.
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }

    public static List<String> listFiles(String dir) throws IOException {
        List<String> fileList = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                	// Only plain file names are returned, without the directory, in sorted order.
                	fileList.add(path.getFileName().toString());
                }
            }
        }
        Collections.sort(fileList);
        return fileList;
    }

    public static List<String> listDirs(String dir) throws IOException {
        List<String> dirList = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path path : stream) {
                if (Files.isDirectory(path)) {
                	dirList.add(path.toAbsolutePath().toString());
                	// The full subtree is returned as absolute paths. The sort at the end orders
                	// the whole list as strings, not grouped by tree.
                	dirList.addAll(listDirs(path.toAbsolutePath().toString()));
                }
            }
        }
        Collections.sort(dirList);
        return dirList;
    }

    public class PathSanitizer {
        // "영문·숫자·한글"과 "._-"만 허용. 그 외 문자는 제거.
        private static final Pattern ALLOWED =
            Pattern.compile("[^a-zA-Z0-9\uac00-\ud7a3._-]");
        private static final Pattern WHITESPACE = Pattern.compile("\\s+");
        // Windows에서 끝에 올 수 있는 공백/점 제거 대상
        private static final Pattern TRAILING_DOTS_SPACES = Pattern.compile("[.\\s]+$");
        private static final int DEFAULT_SEGMENT_LIMIT = 100;
        // 예약어(대소문자 무시)
        private static final String[] WINDOWS_RESERVED = {
            "CON","PRN","AUX","NUL",
            "COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9",
            "LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9"
        };

        public static String sanitizeFullPath(String input) {
            return sanitizeFullPath(input, File.separatorChar, DEFAULT_SEGMENT_LIMIT);
        }

        /**
         * 전체 경로를 세그먼트 단위로 정화
         * @param input     원본 경로 (윈도우: C:\..., UNC: \\server\share\..., 유닉스: /...)
         * @param outSep    출력 구분자 (일반적으로 '/' 또는 '\\')
         * @param segLimit  세그먼트 길이 제한 (0 이하이면 무제한)
         */
        public static String sanitizeFullPath(String input, char outSep, int segLimit) {
            if (input == null || input.isEmpty()) return "";
            // Backslashes are folded to '/' so that one parser handles Windows, UNC and Unix
            // forms. The output separator is applied only at the end.
            String work = input.replace('\\', '/');

            // 1) 루트(드라이브/UNC/슬래시) 추출
            int i = 0;
            String root = "";
            List<String> segs = new ArrayList<>();

            // Only "X:/" counts as a drive root. "C:foo" is parsed as a plain segment, and its ':'
            // is stripped to give "Cfoo".
            if (work.matches("^[A-Za-z]:/.*")) {
                root = work.substring(0, 3); // "C:/"
                i = 3;
            } else if (work.startsWith("//")) {
                // 최소 //server/share/까지 보호
                String[] p = work.substring(2).split("/", -1);
                if (p.length >= 2) {
                    root = "//" + p[0] + "/" + p[1] + "/";
                    i = root.length();
                } else {
                    root = "/";
                    i = 1;
                }
            } else if (work.startsWith("/")) {
                root = "/";
                i = 1;
            }

            // 2) 루트 이후 파싱 -> segs
            String rest = work.substring(Math.min(i, work.length()));
            if (!rest.isEmpty()) {
                String[] raw = rest.split("/", -1);
                for (String s : raw) {
                    // Empty parts are dropped, so "a//b/" is treated as "a/b".
                    if (s.isEmpty()) continue;
                    segs.add(s);
                }
            }

            // 3) 각 세그먼트 정화
            List<String> out = new ArrayList<>(segs.size());
            for (String s : segs) {
                String cleaned = sanitizeSegment(s, segLimit);
                // Dot-only segments end up as "_", so "/a/../b" yields "/a/_/b" and never climbs
                // above the root.
                if (cleaned.isEmpty() || ".".equals(cleaned) || "..".equals(cleaned)) {
                    // 빈/점 세그먼트는 안전 치환
                    cleaned = "_";
                }
                out.add(cleaned);
            }

            // 4) 조합 + 구분자 정리
            String body = String.join(String.valueOf('/'), out);
            // Example with outSep '\\': "C:\My Docs\report?.txt" becomes "C:\My_Docs\report.txt".
            // Input without a root stays relative.
            String result = (root + body).replace('/', outSep);

            // 루트만 있는 경우 처리(예: "C:/" 그대로, "/" 그대로, "//srv/shr/" 그대로)
            if (!root.isEmpty() && body.isEmpty()) {
                // 끝에 붙는 구분자 유지
                return outSep == '/' ? root : root.replace('/', outSep);
            }
            return result;
        }

        /**
         * 파일/폴더 "이름 한 조각" 정화
         */
        public static String sanitizeSegment(String segment, int segLimit) {
            if (segment == null) return "_";

            // 유니코드 정규화(NFKC)
            String s = Normalizer.normalize(segment, Normalizer.Form.NFKC);

            // 공백 -> _
            s = WHITESPACE.matcher(s).replaceAll("_");

            // 허용 패턴 외 제거
            s = ALLOWED.matcher(s).replaceAll("");

            // Windows 제약: 끝 공백/점 제거
            s = TRAILING_DOTS_SPACES.matcher(s).replaceAll("");

            // 앞에 붙은 '.' 또는 ' '는 모두 제거
            while (s.startsWith(".") || s.startsWith(" ")) {
                s = s.substring(1);
            }

            if (s.isEmpty()) s = "_";

            // Windows 예약어 회피
            String up = s.toUpperCase(Locale.ROOT);
            for (String r : WINDOWS_RESERVED) {
                if (r.equals(up)) {
                    s = s + "_";
                    break;
                }
            }

            // 길이 제한
            if (segLimit > 0 && s.length() > segLimit) {
                // The length is counted in UTF-16 chars, and the cut is made last, after the
                // reserved-name check.
                s = s.substring(0, segLimit);
            }
            return s;
        }
    }

    /** 경로 정화 (segment limit 100) */
    public static String validPathname(String path) {
    	if ( path == null )
    		return "";
        return PathSanitizer.sanitizeFullPath(path);
    }

    public static boolean isValidPath(String path) {
        try {
            // This checks only that the string parses as a path. Existence is not checked, and
            // null counts as invalid.
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
        return true;
    }

    /**
     * 존재하는 파일(File) 이름과 중복을 피하는 유일한 파일이름을 가져온다.
     * @param file		잠재적으로 중복될 가능성이 있는 파일이름을 담은 File Object
     * @return		중복되지 않은 파일이름을 가진 File Object
     */
    public static File getUniqueFileName(File file) {
    	File originalFile = file;
    	try {
        	String newFileName;
    		while ( file.exists() ) {
    			String fullPath;
    			newFileName = file.getName();
    			String baseFileName = newFileName.lastIndexOf(".") < 0 ? newFileName : newFileName.substring( 0, newFileName.lastIndexOf(".") );
    			String extension = getExtension( newFileName );
    			// This matches the first " (N)." in the name. "report (4).txt" gives base "report"
    			// and count 5, while "report.txt" gets count 1.
    			Pattern pattern = Pattern.compile("( \\(\\d+\\))\\.");
    			Matcher matcher = pattern.matcher(newFileName);
    			String strDigits = "";
    			if ( matcher.find() ) {
    			  baseFileName = baseFileName.substring( 0, matcher.start(0) );
    			  strDigits = matcher.group(0);
    			  strDigits = strDigits.substring( strDigits.indexOf("(") + 1, strDigits.lastIndexOf(")") );
    			  int count = Integer.parseInt(strDigits);
    			  strDigits = Integer.toString(count + 1);
    			} else {
    				strDigits = "1";
    			}
    			// validPathname sanitizes the new file name only; the parent folder is kept as
    			// is. So "a b.txt" becomes "a_b_1.txt", not "a b (1).txt",
    			// and the next try on that name yields "a_b_1_1.txt". The " (N)." counter branch
    			// only applies to the name first passed in.
    			fullPath = baseFileName + " (" + strDigits + ")." + extension;
    			fullPath = new File( file.getParent(), validPathname( fullPath ) ).getPath();
    			file = new File( fullPath );
    		}
			return file;
		} catch (Error e) {
			return originalFile;
		}
    }

    public static String getExtension( String name ) {
    	int index = name.lastIndexOf(".") + 1;
    	if ( index > 0 && index < name.length() )
    		return name.substring( index );
    	return "";
    }

    public static boolean copyFileExistRename( String source, String target ) {
        if ( source.isBlank() || target.isBlank() ) {
            log.warn( "copyFileExistRename failed. file path is empty. source={}, target={}", source, target );
            return false;
        }
        if ( !Files.exists( Paths.get( source ) ) ) {
            log.warn( "copyFileExistRename failed. source={} is not exist", source );
            return false;
        }
        // The replacement name comes from getUniqueFileName and so may be in sanitized form.
        // Files.copy is called without options and fails if the target exists, which makes the
        // method return false.
        if ( Files.exists( Paths.get( target ) ) ) {
            File uniqueFile = getUniqueFileName( new File( target ) );
            target = uniqueFile.toPath().toAbsolutePath().toString();
        }
        try {
            Files.copy( Paths.get( source ), Paths.get( target ) );
        }
        catch ( IOException e ) {
            log.warn( "copyFileExistRename failed.", e );
            return false;
        }
        return true;
    }

    /**
     * 윈도우에 Microsoft Defender 실시간 감시가 켜져 있는지, 설치된 AV가 있는지 확인한다.
     *
     * 동작 방식
     * 1) "Get-MpComputerStatus" 커맨드를 PowerShell로 실행하여 출력 결과를 읽기.
     * 2) 출력에서 "RealTimeProtectionEnabled: True" 라인이 있는지 확인.
     *    - True면 Defender가 켜져 있다는 의미.
     *      False면 Defender가 꺼져 있다는 의미.
     * 3) SecurityCenter2의 AntiVirusProduct 목록에서 설치된 AV 이름을 읽기.
     * 4) 이 정보를 바탕으로 Pair<Boolean, List<String>>을 반환.
     *
     * @return Pair<Boolean, List<String>>
     *         - Pair.first(Boolean): AV가 설치되어 있고 Defender가 활성화되어 있으면 true
     *         - Pair.second(List<String>): 설치된 AV 목록(AV도 없고 Defender도 꺼져 있으면 null)
     */
    public static Pair<Boolean, List<String>> isAntivirusRunning() {
        boolean isDefenderActive = false;
        boolean isAnyAntivirusInstalled = false;

        // -------------------------------------------------
        // (A) Microsoft Defender 실시간 감시가 켜져 있는지 확인
        // -------------------------------------------------
        try {
            ProcessBuilder defenderCheck = new ProcessBuilder("powershell.exe", "Get-MpComputerStatus");
            // Merging stderr into stdout lets one reader drain all output, so the child cannot
            // block on a full error pipe.
            defenderCheck.redirectErrorStream(true);
            Process process = defenderCheck.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // "RealTimeProtectionEnabled: True" 와 같이 수신됨
                if (line.contains("RealTimeProtectionEnabled")) {
                    // : 기준으로 문자열을 분리하고,
                    String[] parts = line.split(":");
                    // parts의 길이가 1 초과 (= 실질적으로 2 이상) 인지 확인
                    if (parts.length > 1 && parts[1].trim().equalsIgnoreCase("true")) {
                        isDefenderActive = true;
                        break;
                    }
                }
            }
            process.waitFor();
        }
        catch (Exception e) {
            // Defender 확인 실패는 로그만 남긴다
            log.warn("Failed to check Microsoft Defender status", e);
        }

        // -------------------------------------------------
        // (B) 설치된 Antivirus 목록 가져오기
        // -------------------------------------------------
        List<String> installedAVs = new ArrayList<>();
        try {
            ProcessBuilder avCheck = new ProcessBuilder(
                "powershell.exe",
                "-Command",
                "$OutputEncoding = [Console]::OutputEncoding = [Text.Encoding]::UTF8; ",
                "Get-CimInstance",
                "-Namespace", "root\\SecurityCenter2",
                "-ClassName", "AntiVirusProduct"
            );
            avCheck.redirectErrorStream(true);
            Process process = avCheck.start();

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
            );

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("displayName")) {
                    // A limit of 2 keeps any colons that are inside the product name.
                    String[] parts = line.split(":", 2);
                    if (parts.length > 1) {
                        installedAVs.add(parts[1].trim());
                    }
                }

            }
            process.waitFor();
        }
        catch (Exception e) {
            // AV 목록 확인 실패는 로그만 남긴다
            log.warn("Failed to enumerate installed antivirus software", e);
        }

        isAnyAntivirusInstalled = !installedAVs.isEmpty();

        // -------------------------------------------------
        // (C) AV도 없고 Defender도 꺼져 있으면 경고
        // -------------------------------------------------
        if (!isAnyAntivirusInstalled && !isDefenderActive) {
            log.warn("⚠️ 현재 시스템에 활성화된 백신 프로그램이 없습니다!");
            // A null list is returned only when no product is listed and Defender is off.
            return new Pair<>(false, null);
        }

        // Defender 활성화 여부를 로그로 찍어준다
        log.info("✅ 활성화된 Microsoft Defender 실시간 보호 여부: {}", isDefenderActive);

        // 설치된 AV 목록도 참고용으로 찍어보기
        log.info("✅ 설치된 백신 제품: {}", installedAVs);

        // 최종 반환용 Pair (보호 여부, AV 목록)
        // 단, "isAnyAntivirusInstalled" 여부와 더불어 Defender가 실제로 활성화되어 있어야만 true 반환
        boolean isProtected = isAnyAntivirusInstalled && isDefenderActive;
        return new Pair<>(isProtected, installedAVs);
    }
}

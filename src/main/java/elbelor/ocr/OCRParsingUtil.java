package elbelor.ocr;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.util.core.NumberUtil;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract necessary information using OCR
 */
public class OCRParsingUtil {	
	
	protected static Logger log = LoggerFactory.getLogger(OCRParsingUtil.class);
	
	private static final String SUBAREOLAR = "SA";
	private static final String AXILLA = "AX";

	/**
	 * Extracts only the positioning information from the input string
	 * 
	 * @param rawtext OCR read text
	 * @return K: position code / V: category
	 */
	public static Pair<String, Enums.Category> Position(String rawtext) {
		// Both preprocessing steps run before the method is chosen. Each parser runs PreProcessing
		// again on the result.
		rawtext = PreProcessing(rawtext);
		rawtext = PreProcessing_Position(rawtext);
		
		Enums.ocrParsingMethod method = Enums.ocrParsingMethod.methodMedicalPark;
		try {
			// A missing or unknown setting falls back to the default method.
			// PreProcessing_Position reads the same setting with the same fallback, so the two
			// always pick the same method.
			method = Enums.ocrParsingMethod.getType(Config.getInstance().getString("bus/diagnosis/ocrparsingmethod"));
		}
		catch (Exception e) {
			OCRParsingUtil.log.trace("OCR parsing method is undefiend. set up to default(MedicalPark)", e);
		}
		Pair<String, Enums.Category> pair;
		switch (method) {
		case methodHour: pair = Position_methodHour(rawtext); break;
		case methodMinute: pair = Position_methodMinute(rawtext); break;
		case methodMedicalPark: default: pair = Position_methodMedicalPark(rawtext); break; }
		return pair;
	}
	
	/**
	 * Digits only: no sign, decimal mark or spaces. Null and empty strings give false.
	 */
	public static boolean isNumeric(String str) {
	    // 정규식을 사용하여 문자열이 숫자인지 확인
	    return str != null && str.matches("\\d+");
	}
	
	/**
	 * Extracts only the size information from the input string
	 * 
	 * @param rawtext OCR read text
	 * @return extracted size information
	 */
	public static String Size(String rawtext, boolean bOCR) {
		// 전처리 (앞뒤 공백 및 EasyOCR 결과 형식 제거)
		rawtext = PreProcessing(rawtext);
		if (rawtext == null || rawtext.isEmpty())
			return "";
		
		// Matches numbers that use a dot or a comma as the decimal mark, separated by x, a comma
		// or a space, for example "1.2x3,4". Non-OCR input already in this form is returned
		// unchanged, with no unit conversion or size limit.
		String pattern = "^\\s*(\\d+(?:[.,]\\d+)?)(?:\\s*[x, ]\\s*(\\d+(?:[.,]\\d+)?))*\\s*$";
		if(!bOCR && rawtext.matches(pattern))
		{
			return rawtext;
		}
		// == 최대 사이즈 제한 ==
		double maxLimit = Config.getInstance().getInt("bus/diagnosis/breastradius", 6)*2.0;
		
		List<String> allItems = new ArrayList<String>(); // [] 안의 모든 항목을 저장할 리스트
		List<String> unitItems = new ArrayList<String>(); // cm 또는 mm가 포함된 항목을 저장할 리스트
		Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
		Matcher bracketMatcher = bracketPattern.matcher(rawtext);
		boolean hasBracket = false;
		
		// Step 1: Parse all items inside [] and find items containing 'cm' or 'mm'
		while (bracketMatcher.find()) {
			hasBracket = true;
			// Items are lower-cased here, so the unit checks below only test "cm" and "mm".
			String item = bracketMatcher.group(1).trim().toLowerCase();
			allItems.add(item); // 모든 항목 저장
			
			if (item.contains("cm") || item.contains("mm")) {
				unitItems.add(item); // cm 또는 mm가 포함된 항목만 별도로 저장
			}
			else
			{
				continue;
			}
		}
		// [] 가 없는경우 rawtext 자체가 cm or mm 가 포함되었는지 확인 한다.
		if (!hasBracket) {
			// Without brackets, the whole text counts as one item.
			String item = rawtext.trim().toLowerCase();
			allItems.add(item);
			if (item.contains("cm") || item.contains("mm")) {
				unitItems.add(item);
			}
		}


		// Step 2: Extract numbers from units items if available, otherwise all items
		List<String> results = new ArrayList<String>();
		// If any item carries a unit, items without one are ignored; otherwise every item is
		// scanned.
		List<String> targetItems = unitItems.isEmpty() ? allItems : unitItems; // unitItems가 비어있으면 allItems 처리
		
		for (String item : targetItems) {
			
			// 단위가 없을 경우 
			if (!item.contains("cm") && !item.contains("mm")) 
			{
				// OCR이 아닌 경우만 단위가 없는 Size를 받아온다.
				if(!bOCR)
				{
					// Numbers without a unit are taken only from non-OCR input; OCR items without
					// a unit add nothing. Every number in the item is read as centimetres.
					Pattern numOnlyPattern = Pattern.compile("(\\d+[.,]?\\d*)");
					Matcher numOnlyMatcher = numOnlyPattern.matcher(item);
					while (numOnlyMatcher.find()) {
						// 콤마(,)를 소수점(.)으로 변환 후 숫자 추출
						String numberPart = numOnlyMatcher.group(1).replace(",", ".");
						if(!isNumeric(numberPart.replace(".", "")))
							continue;
						
						try {		
							double num = Double.parseDouble(numberPart);
							
							
							// == 숫자 입력 오류시 제거
							if(num > maxLimit) {
								// A value over the limit is scaled below 1 by dividing by 10 to
								// the power of its integer digit count. With the default radius of
								// 6 the limit is 12; 35 has log10 of 1.54, which gives 2 digits,
								// so it becomes 0.35.
								int division = (int)(Math.log10(num)+1);
								int modifyDivision = (int)(Math.pow(10,division));
								num = num/modifyDivision;
							}
							// "0.0#" keeps one or two decimals: 2 becomes "2.0", 0.35 stays "0.35"
							// and 1.234 becomes "1.23".
							DecimalFormat df = new DecimalFormat("0.0#");
							results.add(df.format(num)); // 단위를 반영한 숫자 추가							
						} catch (NumberFormatException e) {
							// Ignore non-numeric values
						}
					}
				}
				
				continue; // 단위가 없는 항목은 단위 처리하지 않음
			}
			// Only the first number with a unit in each item is used, and a mm value is converted
			// to cm.
			Pattern unitPattern = Pattern.compile("(\\d+[.,]?\\d*)\\s*(cm|mm)");
			Matcher unitMatcher = unitPattern.matcher(item);
			
			if (unitMatcher.find()) {
				// 콤마(,)를 소수점(.)으로 변환 후 숫자 추출
				String numberPart = unitMatcher.group(1).replace(",", ".");
				String unit = unitMatcher.group(2);

				try {
					double num = Double.parseDouble(numberPart);
					
					// 기준 단위를 'cm'로 설정: 'mm'인 경우 10으로 나눔
					double result = unit.equals("mm") ? num / 10.0 : num;
					
					// == 숫자 입력 오류시 제거
					if(result>maxLimit) {
						// The same scaling is applied after the mm conversion: "150mm" becomes
						// 15.0, which is over 12, so it is divided by 100 to give 0.15.
						int division = (int)(Math.log10(result)+1);
						int modifyDivision = (int)(Math.pow(10,division));
						result = result/modifyDivision;
					}
					
					DecimalFormat df = new DecimalFormat("0.0#");
					results.add(df.format(result)); // 단위를 반영한 숫자 추가
				} catch (NumberFormatException e) {
					// Ignore non-numeric values
				}
			}
		}
		
		// Step 3. result return
		return String.join("x", results); // "x"로 구분된 문자열 반환
	
	}
	
	/**
	 * Extracts only the category information from the input string
	 * 
	 * @param rawtext OCR read text
	 * @return extracted category information
	 */
	public static String Category(String rawtext) {
		rawtext = PreProcessing(rawtext);
		rawtext = postprocessing_categoryCorrection(rawtext);		
		String categoryText = rawtext.replace(" ", ""); // 띄어쓰기 제거
		String categoryString = "";
				
		// The whole text, with spaces removed, goes to getType, not just the digit. Text with no
		// digit returns an empty string, and so does a failed conversion.
		Pattern categoryTextPattern = Pattern.compile("[0-9]{1}");
		Matcher categoryTextMatcher = categoryTextPattern.matcher(categoryText);
		if (categoryTextMatcher.find()) {					
			try {
				Enums.Category cat = Enums.Category.getType(categoryText);
				return String.format("%s", cat.toString());
			}
			catch (Exception e) {
				log.trace("Category.getType : {}", e.getMessage(), e);
			}	
		}
		
		return categoryString;
	}

	/**
	 * Extracts the PositionDistance from the input string
	 * 
	 * @param rawtext OCR read text
	 * @return extracted PositionDistance information
	 */
	public static int PositionDistance(String rawtext) {
		
		rawtext = PreProcessing(rawtext);
		Pair<String, Enums.Category> result = Position(rawtext);
		// Position keys look like "L 3-2", "L SA" or "L AX". Turning the space into a dash gives
		// ["L", "3", "2"], so index 1 holds the clock direction or SA/AX and index 2 holds the
		// distance.
		String[] splits = result.getK().replace(" ", "-").split("-");
		if (splits.length >= 2 && splits[1].compareToIgnoreCase(SUBAREOLAR) == 0) {
			return 0;
		}
		else if (splits.length >= 2 && splits[1].compareToIgnoreCase(AXILLA) == 0) {
			return -2;
	    }
		else if (splits.length < 3) {
			// A key with no distance part yields -1; this includes raw text that matched no
			// pattern. SA yields 0 and AX yields -2, and both are checked before this.
			return -1;
		}
		
		String distance = splits[2];
		String onlyNum = "\\D{1,}";
		
		// Non-digits are stripped, so "2cm" gives 2; an empty remainder yields -1.
		distance = distance.replaceAll(onlyNum, "");
		if (distance.isBlank())
			return -1;
		
		return Integer.parseInt(distance);		
	}
	
	/**
	 * Extracts the PositionDir from the input string
	 * 
	 * @param rawtext OCR read text
	 * @return extracted PositionDir information
	 */
	public static int PositionDir(String rawtext) {	
		rawtext = PreProcessing(rawtext);
		
		Pair<String, Enums.Category> result = Position(rawtext);
		String[] splits = result.getK().replace(" ", "-").split("-");
		if (splits.length < 2) 
			return -1;
		
		// For "L 10-3" this is "10"; SA and AX are checked before the digits are stripped.
		String dir = splits[1];
		if (dir.compareToIgnoreCase(SUBAREOLAR) == 0)
			return 0;
		else if (dir.compareToIgnoreCase(AXILLA) == 0)
			return -2;

		String onlyNum = "\\D{1,}";		
		dir = dir.replaceAll(onlyNum, "");
		if (dir.isBlank())
			return -1;
		
		return Integer.parseInt(dir);
	}
	
	/**
	 * Checks whether the direction is SA (subareolar) 
	 * 
	 * @param rawtext OCR read text
	 * @return true if direction is SA. otherwise, false
	 */
	public static Boolean IsPositionSA(String rawtext) {
		rawtext = PreProcessing(rawtext);
		// The match is case-insensitive and may occur anywhere, so "rsa" or "L SA" inside longer
		// text counts.
		Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA");
		Matcher positionSAMatcher = positionSAPattern.matcher(rawtext);
		if(positionSAMatcher.find())
			return true;
		else
			return false;
	}
	
	/**
	 * Checks whether the direction is AX (axillary)
	 * 
	 * @param rawtext OCR read text
	 * @return true if direction is AX. otherwise, false
	 */
	public static Boolean IsPositionAX(String rawtext) {
		rawtext = PreProcessing(rawtext);
		Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX");
		Matcher positionAXMatcher = positionAXPattern.matcher(rawtext);
		if(positionAXMatcher.find())
			return true;
		else
			return false;
	}
	
	/**
	 * Extracts only the positioning information from the input string. However, except for string
	 *   included in deletePositionPattern, it is handled as category 0
	 * 
	 * @param rawtext OCR read text
	 * @return K: position code / V: category
	 */
	public static Pair<String, Enums.Category> Position_methodMedicalPark(String rawtext) {
		rawtext = PreProcessing(rawtext);
		String originalText = rawtext.trim();
		
		// 설정된 패턴이 포함된 문자열은 위치 파싱 없이 카테고리 0으로 처리
		String deletePositionPatternText = Config.getInstance().getString("bus/diagnosis/deletePositionPattern", " E,ASP,OP SCAR");
		
		// After trimming, the default list is "E", "ASP" and "OP SCAR". Matching is
		// case-sensitive, so any text holding a capital E returns the whole text upper-cased with
		// category C0.
		String[] dPPTList = deletePositionPatternText.split(",");
		for(String t : dPPTList) {
			if (t != null) {
				t = t.trim();
				if(!t.isEmpty()) {
					if (originalText.contains(t)) {
						return new Pair<String, Enums.Category>(originalText.toUpperCase(), Enums.Category.C0 ); // 전체 문자열을 대문자로 반환
					}
				}
			}
		}

		// preprocessing
		String positionText = originalText.replace(" ", ""); // 띄어쓰기 제거
		
		// pattern 정의
		Pattern positionTextPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?\\d*(-)[0-9]{1,2}.?[0-9]{0,2}");	// 방위각, 거리, 카테고리
		Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);
		Pattern positionTextPattern1 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?[0-9]{0,2}");							// 방위각, 거리	
		Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);
		Pattern positionSAPattern = Pattern.compile(String.format("(?i)[LR]{1}\\s{0,}(?i)%s", SUBAREOLAR));									// SA 판독
		Matcher positionSAMatcher = positionSAPattern.matcher(positionText);
		Pattern positionSAPattern2 = Pattern.compile(String.format("(?i)[LR]{1}\\s{0,}(?i)%s[0-9]{1,2}.?[0-9]{0,2}", SUBAREOLAR));			// SA + 카테고리 판독
		Matcher positionSAMatcher2 = positionSAPattern2.matcher(positionText);
		Pattern positionAXPattern = Pattern.compile(String.format("(?i)[LR]{1}\\s{0,}(?i)%s", AXILLA));									// AX 판독
		Matcher positionAXMatcher = positionAXPattern.matcher(positionText);
		Pattern positionAXPattern2 = Pattern.compile(String.format("(?i)[LR]{1}\\s{0,}(?i)%s[0-9]{1,2}.?[0-9]{0,2}", AXILLA));			// AX + 카테고리 판독
		Matcher positionAXMatcher2 = positionAXPattern2.matcher(positionText);
		String filteredPosition = "";
		String strLr;
		// The three-part pattern is tried before the two-part one, because the two-part pattern
		// also matches its prefix. In the same way, each SA or AX pattern with a category is tried
		// before the bare one. The unescaped dots match any character, so "4A" fits the category
		// part.
		if(positionTextMatcher2.find()){
			String positionGroup = positionTextMatcher2.group(0);
			strLr = positionGroup.substring(0, 1);

			// Split after the side letter: "R10-3-4A" gives ["10", "3", "4A"] and is stored as "R
			// 10-3". Spaces were already removed from the input.
			String[] positionGroupList = positionGroup.substring(1).split("-");
			String dir = positionGroupList[0];
			String distance = positionGroupList[1];
			String category = positionGroupList[2].toUpperCase();
			category = postprocessing_categoryCorrection(category);
			String onlyNum = "\\D{1,}";
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll(onlyNum, "");					
			filteredPosition = strLr+" "+dir+"-"+distance;
			
			// category
			ArrayList<String> allowNotNumCategory = new ArrayList<String>();
			allowNotNumCategory.add("4A");
			allowNotNumCategory.add("4B");
			allowNotNumCategory.add("4C");
			// Only 4A, 4B and 4C keep their letter ("4C." gives "4C"); any other category text is
			// cut down to its digits, so "3." becomes "3". A value that still fails to convert yields C0.
			boolean allowDataChk = allowNotNumCategory.contains(category);
			if(!allowDataChk) {
				category = category.matches("4[ABC].+") ? category.substring(0, 2) : category.replaceAll(onlyNum, "");
			}
			Enums.Category c;
			try {
				c = Enums.Category.getType(category);
			}
			catch (Exception e) {
				log.trace("category convert failed. {}", category, e);
				c = Enums.Category.C0;
			}	
			
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		}
		else if(positionTextMatcher1.find()){
			String positionGroup = positionTextMatcher1.group(0);
			strLr = positionGroup.substring(0, 1);
			
			String[] positionGroupList = positionGroup.substring(1).split("-");
			String dir = positionGroupList[0];
			String distance = positionGroupList[1];
			String onlyNum = "\\D{1,}";
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll(onlyNum, "");					
			filteredPosition = strLr+" "+dir+"-"+distance;
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		else if(positionSAMatcher2.find()) {
			String positionGroup = positionSAMatcher2.group(0);
			strLr = positionGroup.substring(0, 1);
			
			// "LSA4A", upper-cased and split on "SA", gives ["L", "4A"]. Without a trailing
			// category the array has one element and the category stays C0.
			String[] positionGroupList = positionGroup.toUpperCase().split(SUBAREOLAR);
			Enums.Category c = Enums.Category.C0;
			if (positionGroupList.length > 1)
			{
				String category = positionGroupList[1].toUpperCase();
				category = postprocessing_categoryCorrection(category);
				// category
				ArrayList<String> allowNotNumCategory = new ArrayList<String>();
				allowNotNumCategory.add("4A");
				allowNotNumCategory.add("4B");
				allowNotNumCategory.add("4C");
				boolean allowDataChk = allowNotNumCategory.contains(category);
				String onlyNum = "\\D{1,}";
				if(!allowDataChk) {
					category = category.matches("4[ABC].+") ? category.substring(0, 2) : category.replaceAll(onlyNum, "");
				}
				try {
					c = Enums.Category.getType(category);
				}
				catch (Exception e) {
					log.trace("category convert failed. {}", category, e);
					c = Enums.Category.C0;
				}	
			}
			filteredPosition = strLr+" "+SUBAREOLAR;
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		}
		else if(positionSAMatcher.find()) {
			String positionGroup = positionSAMatcher.group(0);
			strLr = positionGroup.substring(0, 1);
			filteredPosition = strLr+" "+SUBAREOLAR;
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		else if(positionAXMatcher2.find()) {
			String positionGroup = positionAXMatcher2.group(0);
			strLr = positionGroup.substring(0, 1);
			
			String[] positionGroupList = positionGroup.toUpperCase().split(AXILLA);
			Enums.Category c = Enums.Category.C0;
			if (positionGroupList.length > 1)
			{
				String category = positionGroupList[1].toUpperCase();
				category = postprocessing_categoryCorrection(category);
				// category
				ArrayList<String> allowNotNumCategory = new ArrayList<String>();
				allowNotNumCategory.add("4A");
				allowNotNumCategory.add("4B");
				allowNotNumCategory.add("4C");
				boolean allowDataChk = allowNotNumCategory.contains(category);
				String onlyNum = "\\D{1,}";
				if(!allowDataChk) {
					category = category.matches("4[ABC].+") ? category.substring(0, 2) : category.replaceAll(onlyNum, "");
				}
				try {
					c = Enums.Category.getType(category);
				}
				catch (Exception e) {
					log.trace("category convert failed. {}", category, e);
					c = Enums.Category.C0;
				}	
			}
			filteredPosition = strLr+" "+AXILLA;
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), c);
		}
		else if(positionAXMatcher.find()) {
			String positionGroup = positionAXMatcher.group(0);
			strLr = positionGroup.substring(0, 1);
			filteredPosition = strLr+" "+AXILLA;
			return new Pair<String, Enums.Category>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		
		else
		{
			// When no pattern matched, the preprocessed text is returned as the key, with C0.
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
	}

	/**
	 * hour 방식 알고리즘
	 * @param rawtext OCR 판독 문자열
	 * @return K: 위치 코드 / V: 카테고리
	 */
	public static Pair<String, Enums.Category> Position_methodHour(String rawtext) {
		rawtext = PreProcessing(rawtext);

		String originalText = rawtext.trim().toUpperCase();
		String split = Config.getInstance().getString("bus/diagnosis/basesplittext", " ");
		
		// 입력값 split 설정값인 공백을 기준으로
		List<String> splitText = Arrays.stream(originalText.split("[" + split + "]+"))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.toList();
		
		// At least three tokens are needed (side, clock direction and distance). Shorter input is
		// returned as it came, with C0.
		if(splitText.size()<3){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
		
		List<Pair<Integer, String> > subStrings = new ArrayList<Pair<Integer, String> >();
		
		for(int n=0; n<splitText.size(); n++){
			subStrings.add(new Pair<Integer, String>(n, splitText.get(n)));
		}
		
		String result = "";
		Enums.Category resultCategory = Enums.Category.C0;
		
		// 순서 1. 양쪽 SEARCH
		// 단어 or LEFT, RIGHT -> 없으면 오류로 판단하고 입력값 return 없으면 없는 조건에 따라 품질 평가한다.
		// 선수정보가 있으면 추출하기 위한 알고리즘
		Config cfg = Config.getInstance();
		String strDirection = subStrings.getFirst().getV();
		// The first token must start with the configured left or right marker, upper-cased. Left
		// is checked first.
		if (strDirection.startsWith(cfg.getString("bus/diagnosis/leftbreast").toUpperCase()))  // 기본 L 또는 R
		{
			result += cfg.getString("bus/diagnosis/leftbreast").toUpperCase() + " "; 
		}
		else if (strDirection.startsWith(cfg.getString("bus/diagnosis/rightbreast").toUpperCase()))// 전문에서 받은 선수정보가 R[Right] 로 시작하면
		{
			result += cfg.getString("bus/diagnosis/rightbreast").toUpperCase() + " "; 
		}
		else // 양쪽 L/R 정보가 없으면 입력값 return
		{
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}

		// 순서 2. CLOCK 방향 추출
		List<Pair<Integer, String> > numberString = subStrings.stream().filter(m -> m.getV().matches("[0-9].*")).toList();
		if(numberString.size()<2){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}

		String strClockDir = numberString.getFirst().getV();
		if (!strClockDir.matches("[0-9].*")) // 방향에서 숫자 포함이 불가능한경우 오류처리
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		
		if (strClockDir.contains(":")) // Hour 에 12:00 형식일 경우 분단위 처리
		{ 
			
			//시간을 두개로 나눈다. 
			String[] intStr = strClockDir.replaceAll("[^0-9]", " ").split(" ");
			if(intStr.length<2){
				return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
			}		
			
			int hour = NumberUtil.safeCastInt(intStr[0]);
			int min = NumberUtil.safeCastInt(intStr[1]);
			
			if(hour <= 0 || hour > 12){
				return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
			}
			if(min < 0 || min >=60){
				return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
			}
			
			if(min >=30) // 30분 이상이면 다음 시로 올림 (12시 다음은 1시)
			{
				// Rounds to the nearest hour on the clock face and wraps 12 to 1: 3:30 gives (15 %
				// 12) + 1 = 4, and 12:45 gives (24 % 12) + 1 = 1. Minutes below 30 keep the hour.
				hour = (hour + 12) % 12 + 1;
			}
			result += hour + "-"; 		
		}
		
		else // Hour 에 12. 형식으로 포멧이 변경된경우 뒤에 없는 숫자는 생략한다. ex) 12. -> 12	
		{ 
			// A form like "12." yields ["12"], because split drops trailing empty strings. Parsing
			// removes leading zeros, so "03" becomes "3".
			String[] intStr = strClockDir.replaceAll("[^0-9]", " ").split(" ");			
			if(intStr.length<1){
				return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
			}
			
			
			try {				
				String number = String.valueOf(Integer.parseInt(intStr[0]));
				result +=  number + "-"; 
			}
			catch (Exception e)
			{
				result +=  intStr[0] + "-";
			}
			
		}

		// 순서 3. Distance 추출. (이때 Mm로 표기되어있으면 cm로 환산한다.)
		String strDistance = numberString.get(1).getV();
		int idxDistance = numberString.get(1).getK();
		String strUnit = "";
		// The unit is the token that directly follows the distance token in the full token list,
		// for example "MM" in "25 MM".
		if(idxDistance+1 < subStrings.size())
		{
			strUnit = subStrings.get(idxDistance+1).getV();
		}
		// Only the first run of digits counts, so "2.5" gives 2.
		String[] intStr = strDistance.replaceAll("[^0-9]", " ").split(" ");
		List<Integer> numbers = Arrays.stream(intStr)
                .filter(s -> !s.isEmpty()) // 공백 제거
                .map(Integer::parseInt)   // 정수로 변환
                .toList();

		if(!numbers.isEmpty())
		{
			int nSize = numbers.getFirst();
			if(strUnit.contains("MM")) // Unit이 MM일경우 1/10로 전환해준다.
			{
				// This is integer division: 25 mm becomes 2 and 5 mm becomes 0.
				nSize = nSize/10;
			}
			
			result += Integer.toString(nSize);
			
			
			// 순서 4. Category 추출.
			if(numberString.size()>2)
			{
				// The third numeric token is the category; a failed conversion yields C0.
				String strCategory = numberString.get(2).getV();
				try {
					resultCategory = Enums.Category.getType(strCategory);
				}
				catch (Exception e) {
					log.trace("category convert failed. {}", resultCategory, e);
					resultCategory = Enums.Category.C0;
				}
			}
			
			return new Pair<String, Enums.Category>(result, resultCategory);
			
		}
		else
		{
			return new Pair<String, Enums.Category>(Integer.toString(numbers.getFirst()), Enums.Category.C0);
		}
	}
	

	/**
	 * minute 방식 알고리즘 (시와 분이 별도 항목으로 입력된 경우)
	 * @param rawtext OCR 판독 문자열
	 * @return K: 위치 코드 / V: 카테고리
	 */
	public static Pair<String, Enums.Category> Position_methodMinute(String rawtext) {
		rawtext = PreProcessing(rawtext);
		String originalText = rawtext.trim().toUpperCase();
		String split = Config.getInstance().getString("bus/diagnosis/basesplittext", " ");
		
		// 입력값 split 설정값인 공백을 기준으로
		List<String> splitText = Arrays.stream(originalText.split("[" + split + "]+"))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.toList();
		
		if(splitText.size()<3){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
		
		List<Pair<Integer, String> > subStrings = new ArrayList<Pair<Integer, String> >();
		
		for(int n=0; n<splitText.size(); n++){
			subStrings.add(new Pair<Integer, String>(n, splitText.get(n)));
		}

		// 만약 Clock 방향이 HHMM 포멧으로 되어있을경우. 2개만 선정됨. 그럼 methodHour 방식으로 변경하여 계산한다.
		// 숫자만 추출하여 갯수 가져온다
		List<Pair<Integer, String> > numberString = subStrings.stream().filter(m -> m.getV().matches("[0-9].*")).toList();
		if(numberString.size()<2){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
		if(numberString.size()==2)
			return Position_methodHour(rawtext);	
		
		String result = "";
		Enums.Category resultCategory = Enums.Category.C0;
		
		// 순서 1. 양쪽 SEARCH
		// 단어 or LEFT, RIGHT -> 없으면 오류로 판단하고 입력값 return 없으면 없는 조건에 따라 품질 평가한다.
		// 선수정보가 있으면 추출하기 위한 알고리즘
		Config cfg = Config.getInstance();
		String strDirection = subStrings.getFirst().getV();
		if (strDirection.startsWith(cfg.getString("bus/diagnosis/leftbreast").toUpperCase()))  // 기본 L 또는 R
		{
			result += cfg.getString("bus/diagnosis/leftbreast").toUpperCase() + " "; 
		}
		else if (strDirection.startsWith(cfg.getString("bus/diagnosis/rightbreast").toUpperCase()))// 전문에서 받은 선수정보가 R[Right] 로 시작하면
		{
			result += cfg.getString("bus/diagnosis/rightbreast").toUpperCase() + " "; 
		}
		else // 양쪽 L/R 정보가 없으면 입력값 return
		{
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}

		
		String strClockDir = numberString.get(0).getV();
		String strClockDirM = numberString.get(1).getV();
		if (!strClockDir.matches("[0-9].*")||!strClockDirM.matches("[0-9].*")) // 시/분이 숫자가 아닌경우 오류처리
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		
		// 시와 분을 각각 추출한다.
		String[] intStrH = strClockDir.replaceAll("[^0-9]", " ").split(" ");
		String[] intStrM = strClockDirM.replaceAll("[^0-9]", " ").split(" ");
		if(intStrH.length<1||intStrM.length<1){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}		
		
		int hour = NumberUtil.safeCastInt(intStrH[0]);
		int min = NumberUtil.safeCastInt(intStrM[0]);
		
		if(hour <= 0 || hour > 12){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
		if(min < 0 || min >=60){
			return new Pair<String, Enums.Category>(rawtext, Enums.Category.C0);
		}
		
		if(min >=30) // 30분 이상이면 다음 시로 올림 (12시 다음은 1시)
		{
			// Same rounding as the hour method: 10 and 40 minutes gives (22 % 12) + 1 = 11.
			hour = (hour + 12) % 12 + 1;
		}
		result += hour + "-"; 		

		// 순서 3. Distance 추출. (이때 Mm로 표기되어있으면 cm로 환산한다.)
		String strDistance = numberString.get(2).getV();
		int idxDistance = numberString.get(2).getK();
		String strUnit = "";
		if(idxDistance+1 < subStrings.size())
		{
			strUnit = subStrings.get(idxDistance+1).getV();
		}
		String[] intStr = strDistance.replaceAll("[^0-9]", " ").split(" ");
		List<Integer> numbers = Arrays.stream(intStr)
		.filter(s -> !s.isEmpty()) // 공백 제거
		.map(Integer::parseInt)   // 정수로 변환
		.toList();
		
		if(!numbers.isEmpty())
		{
			int nSize = numbers.getFirst();
			if(strUnit.contains("MM")) // Unit이 MM일경우 1/10로 전환해준다.
			{
				nSize = nSize/10;
			}
			
			result += Integer.toString(nSize);
			
		}
		else
		{
			return new Pair<String, Enums.Category>(Integer.toString(numbers.getFirst()), Enums.Category.C0);
		}
		
		// 순서 4. Category 추출.
		if(numberString.size()>3)
		{
			String strCategory = numberString.get(3).getV();
			try {
				resultCategory = Enums.Category.getType(strCategory);
			}
			catch (Exception e) {
				log.trace("category convert failed. {}", resultCategory, e);
				resultCategory = Enums.Category.C0;
			}
		}
		
		return new Pair<String, Enums.Category>(result, resultCategory);
	}
	
	/**
	 * preprocessing 수행 
	 * 
	 * @param str 원본 문자열
	 * @return preprocessing 된 문자열
	 */
	protected static String PreProcessing(String str)
	{
		// Null is returned unchanged; any other text is trimmed before the wrapper is removed.
		if (str == null)
			return null;
		str = str.trim();
		str = preprocessing_stripEasyOCR(str);

		return str;
	}
	
	
	/**
	 * position 정보 preprocessing 수행 
	 * 
	 * @param str 원본 문자열
	 * @return preprocessing 된 문자열
	 */
	protected static String PreProcessing_Position(String str)
	{		
		Enums.ocrParsingMethod method = Enums.ocrParsingMethod.methodMedicalPark;
		try {
			method = Enums.ocrParsingMethod.getType(Config.getInstance().getString("bus/diagnosis/ocrparsingmethod"));
		}
		catch (Exception e) {
			OCRParsingUtil.log.trace("OCR parsing method is undefiend. set up to default(MedicalPark)", e);
		}
		
		
		if(method == Enums.ocrParsingMethod.methodMedicalPark)
		{
			str = preprocessing_selvas_medicalpark(str);
		}
		else // Hour or Minute
		{
			str = preprocessing_selvas(str);	
		}		
		
		return str;
	}
	
	
	/**
	 * EasyOCR 결과 형식({"result":"..."})으로 감싸진 경우 내용만 추출
	 * 
	 * @param str 원본 문자열
	 * @return 감싸진 형식을 제거한 문자열
	 */
	private static String preprocessing_stripEasyOCR(String str)
	{
		// {"result":""}
		if (str.startsWith("{\"result\":\"") && (str.endsWith("\"}") || str.endsWith("\"}\n")))
		{
			
			// The prefix {"result":" is 11 characters long. The closing "} is 2 characters, or 3
			// with a trailing newline. {"result":"L 3-2"} becomes L 3-2.
			int endIndex = str.endsWith("\"}\n") ? str.length() - 3 : str.length() - 2;		
			str = str.substring(11, endIndex);
		}
		
		return str;
	}
	
	
	/**
	 * medicalpark 방식의 위치정보 전처리
	 * 
	 * @param str 원본 문자열
	 * @return cm, mm 단위가 포함되지 않은 항목만 이어붙인 문자열
	 */
	private static String preprocessing_selvas_medicalpark(String str)
	{
		// Bracket contents and comma-separated tokens are joined with no separator. Any item that
		// mentions cm or mm, in any case, is dropped, so "[R10-3][12 mm]" becomes "R10-3".
		Pattern UNIT_PATTERN = Pattern.compile("(?i).*(cm|mm).*");
		StringBuilder result = new StringBuilder();

		Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
		Matcher matcher = bracketPattern.matcher(str);

		// [ ] 안의 문자열 처리
		while (matcher.find()) {
			String content = matcher.group(1).trim();
			if (!UNIT_PATTERN.matcher(content).matches()) {  // cm 또는 mm가 포함되지 않은 경우만 추가
				result.append(content);
			}
		}

		// [ ]를 제거한 나머지 문자열 처리 (단위가 cm, mm인 경우 제외)
		String withoutBrackets = str.replaceAll("\\[.*?]", " ");  // [ ] 안의 내용 제거
		String[] tokens = withoutBrackets.trim().split("\\s*,\\s*");

		for (String token : tokens) {
			if (!UNIT_PATTERN.matcher(token).matches()) {  // cm 또는 mm가 포함되지 않은 경우만 추가
				result.append(token);
			}
		}

		return result.toString();  // 결과 문자열 반환
	}
	
	/**
	 * Hour, Minute 방식의 위치정보 전처리
	 * 
	 * @param str 원본 문자열
	 * @return 대괄호 안의 문자열과 나머지 항목을 이어붙인 문자열
	 */
	private static String preprocessing_selvas(String str)
	{
		// Joins items the same way as the other preprocessing but drops none, so "[L][3:45]"
		// becomes "L3:45". Separate items stay apart only if they carry their own spaces.
		StringBuilder result = new StringBuilder();

		// [ ] 안의 문자열 처리
		Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
		Matcher matcher = bracketPattern.matcher(str);

		while (matcher.find()) {
			String content = matcher.group(1).trim();
			result.append(content);
		}

		// [ ]를 제거한 나머지 문자열 처리
		String withoutBrackets = str.replaceAll("\\[.*?]", " ");  // [ ] 안의 내용 제거
		String[] tokens = withoutBrackets.trim().split("\\s*,\\s*");

		for (String token : tokens) {
			result.append(token);
		}

		return result.toString();  // 결과 문자열 반환
	}
	
	/**
	 * category 보정
	 * 
	 * @param str 원본 문자열
	 * @return 보정된 category 문자열
	 */
	private static String postprocessing_categoryCorrection(String str)
	{
		// 4C가 40, 4o, 45로 잘못 판독된 경우 보정
		if(str.contains("40") && str.length()>2)
		{
			// Only text longer than two characters is changed, and only the first matching rule
			// applies: "R40" becomes "R4C", but "40" on its own is kept.
			str = str.replace("40", "4C");
		}
		else if (str.toLowerCase().contains("4o") && str.length() > 2) {
			str = str.replace("4o", "4C").replace("4O", "4C");		
		}
		else if(str.contains("45") && str.length()>2)
		{
			str = str.replace("45", "4C");
		}
		
		return str;
	}
	

	/**
	 * 문자열 유사도 계산
	 * 
	 * @param s1, s2 비교할 문자열 
	 * @return 유사도
	 */
	public static double similarity(String s1, String s2) {
		
		// Null is treated as empty and both sides are trimmed, so surrounding spaces do not change
		// the score.
		if (s1 == null)
			s1 = "";
		if (s2 == null)
			s2 = "";
		s1 = s1.trim();
		s2 = s2.trim();
		
		// Using Jaro-Winkler similarity
		JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();
		return similarity.apply(s1, s2);
	}
	
}

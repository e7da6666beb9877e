/*
 * Wraps a native gdcm VR object behind a raw pointer handle and forwards every call to gdcmJNI.
 * Static methods convert between VRType values and strings, or query type properties, without any
 * instance. Instance methods pass swigCPtr to act on the wrapped object. Objects from the public
 * constructors own their native memory and free it in delete, which finalize also calls. VRType
 * maps native enum integers back to shared Java constants.
 */
package gdcm;

@SuppressWarnings("javadoc")
public class VR {
	/**
	 * Address of the native object; it is 0 after delete, and getCPtr also returns 0 for a null
	 * wrapper.
	 */
	private transient long swigCPtr;
	/**
	 * True only while this wrapper must free the native object. Objects built through the public
	 * constructors start with true.
	 */
	protected transient boolean swigCMemOwn;

	protected VR(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Gives the handle to pass to native calls, with 0 standing for null.
	 */
	protected static long getCPtr(VR obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize()
	{
		delete();
	}

	/**
	 * Synchronized and idempotent. The ownership flag is cleared before the native free and the
	 * pointer is zeroed afterwards, so a later call, including the finalizer's, does nothing. A
	 * non-owning wrapper only drops its pointer.
	 */
	public synchronized void delete()
	{
		if (swigCPtr != 0)
		{
			if (swigCMemOwn)
			{
				swigCMemOwn = false;
				gdcmJNI.delete_VR(swigCPtr);
			}

			swigCPtr = 0;
		}
	}

	public static String GetVRString(VRType type) {
		return gdcmJNI.VR_GetVRString(type.swigValue());
	}

	/**
	 * Both string-to-type lookups map the native integer back through swigToEnum. That call throws
	 * IllegalArgumentException for an integer with no matching constant.
	 */
	public static VRType GetVRTypeFromFile(String vr)	{
		return VRType.swigToEnum(gdcmJNI.VR_GetVRTypeFromFile(vr));
	}

	public static VRType GetVRType(String vr) {
		return VRType.swigToEnum(gdcmJNI.VR_GetVRType(vr));
	}

	public static String GetVRStringFromFile(VRType vr) {
		return gdcmJNI.VR_GetVRStringFromFile(vr.swigValue());
	}

	public static boolean IsValid(String vr) {
		return gdcmJNI.VR_IsValid__SWIG_0(vr);
	}

	public static boolean IsValid(String vr, VRType type)	{
		return gdcmJNI.VR_IsValid__SWIG_1(vr, type.swigValue());
	}

	public static boolean IsSwap(String s)	{
		return gdcmJNI.VR_IsSwap(s);
	}

	public int GetLength() {
		return gdcmJNI.VR_GetLength__SWIG_0(swigCPtr, this);
	}

	public long GetSizeof() {
		return gdcmJNI.VR_GetSizeof(swigCPtr, this);
	}

	public static long GetLength(VRType vr) {
		return gdcmJNI.VR_GetLength__SWIG_1(vr.swigValue());
	}

	public static boolean IsBinary(VRType vr) {
		return gdcmJNI.VR_IsBinary(vr.swigValue());
	}

	public static boolean IsASCII(VRType vr) {
		return gdcmJNI.VR_IsASCII(vr.swigValue());
	}

	public static boolean CanDisplay(VRType vr) {
		return gdcmJNI.VR_CanDisplay(vr.swigValue());
	}

	public static boolean IsBinary2(VRType vr) {
		return gdcmJNI.VR_IsBinary2(vr.swigValue());
	}

	public static boolean IsASCII2(VRType vr)	{
		return gdcmJNI.VR_IsASCII2(vr.swigValue());
	}

	/**
	 * Both public constructors take ownership of the new native object, so delete or finalization
	 * frees it.
	 */
	public VR(VRType vr) {
		this(gdcmJNI.new_VR__SWIG_0(vr.swigValue()), true);
	}

	public VR() {
		this(gdcmJNI.new_VR__SWIG_1(), true);
	}

	/**
	 * Read and Write each return a new wrapper around the stream pointer the native call returns,
	 * marked as not owned.
	 */
	public SWIGTYPE_p_std__istream Read(SWIGTYPE_p_std__istream is) {
		return new SWIGTYPE_p_std__istream(gdcmJNI.VR_Read(swigCPtr, this, SWIGTYPE_p_std__istream.getCPtr(is)), false);
	}

	public SWIGTYPE_p_std__ostream Write(SWIGTYPE_p_std__ostream os) {
		return new SWIGTYPE_p_std__ostream(gdcmJNI.VR_Write(swigCPtr, this, SWIGTYPE_p_std__ostream.getCPtr(os)), false);
	}

	public long GetSize() {
		return gdcmJNI.VR_GetSize(swigCPtr, this);
	}

	/**
	 * A null vr is passed as handle 0 through getCPtr.
	 */
	public boolean Compatible(VR vr)	{
		return gdcmJNI.VR_Compatible(swigCPtr, this, VR.getCPtr(vr), vr);
	}

	public boolean IsVRFile()	{
		return gdcmJNI.VR_IsVRFile(swigCPtr, this);
	}

	public boolean IsDual()	{
		return gdcmJNI.VR_IsDual(swigCPtr, this);
	}

	@Override
	public String toString()	{
		return gdcmJNI.VR_toString(swigCPtr, this);
	}

	/**
	 * Type-safe enum. Each constant's integer comes from a native getter during class
	 * initialization, so values follow the native library rather than declaration order.
	 * swigValues is declared after the constants, so it is built from objects that already exist.
	 */
	public static final class VRType {
		public final static VRType INVALID = new VRType("INVALID", gdcmJNI.VR_INVALID_get());
		public final static VRType AE = new VRType("AE", gdcmJNI.VR_AE_get());
		public final static VRType AS = new VRType("AS", gdcmJNI.VR_AS_get());
		public final static VRType AT = new VRType("AT", gdcmJNI.VR_AT_get());
		public final static VRType CS = new VRType("CS", gdcmJNI.VR_CS_get());
		public final static VRType DA = new VRType("DA", gdcmJNI.VR_DA_get());
		public final static VRType DS = new VRType("DS", gdcmJNI.VR_DS_get());
		public final static VRType DT = new VRType("DT", gdcmJNI.VR_DT_get());
		public final static VRType FD = new VRType("FD", gdcmJNI.VR_FD_get());
		public final static VRType FL = new VRType("FL", gdcmJNI.VR_FL_get());
		public final static VRType IS = new VRType("IS", gdcmJNI.VR_IS_get());
		public final static VRType LO = new VRType("LO", gdcmJNI.VR_LO_get());
		public final static VRType LT = new VRType("LT", gdcmJNI.VR_LT_get());
		public final static VRType OB = new VRType("OB", gdcmJNI.VR_OB_get());
		public final static VRType OD = new VRType("OD", gdcmJNI.VR_OD_get());
		public final static VRType OF = new VRType("OF", gdcmJNI.VR_OF_get());
		public final static VRType OW = new VRType("OW", gdcmJNI.VR_OW_get());
		public final static VRType PN = new VRType("PN", gdcmJNI.VR_PN_get());
		public final static VRType SH = new VRType("SH", gdcmJNI.VR_SH_get());
		public final static VRType SL = new VRType("SL", gdcmJNI.VR_SL_get());
		public final static VRType SQ = new VRType("SQ", gdcmJNI.VR_SQ_get());
		public final static VRType SS = new VRType("SS", gdcmJNI.VR_SS_get());
		public final static VRType ST = new VRType("ST", gdcmJNI.VR_ST_get());
		public final static VRType TM = new VRType("TM", gdcmJNI.VR_TM_get());
		public final static VRType UI = new VRType("UI", gdcmJNI.VR_UI_get());
		public final static VRType UL = new VRType("UL", gdcmJNI.VR_UL_get());
		public final static VRType UN = new VRType("UN", gdcmJNI.VR_UN_get());
		public final static VRType US = new VRType("US", gdcmJNI.VR_US_get());
		public final static VRType UT = new VRType("UT", gdcmJNI.VR_UT_get());
		public final static VRType OB_OW = new VRType("OB_OW", gdcmJNI.VR_OB_OW_get());
		public final static VRType US_SS = new VRType("US_SS", gdcmJNI.VR_US_SS_get());
		public final static VRType US_SS_OW = new VRType("US_SS_OW", gdcmJNI.VR_US_SS_OW_get());
		public final static VRType VL16 = new VRType("VL16", gdcmJNI.VR_VL16_get());
		public final static VRType VL32 = new VRType("VL32", gdcmJNI.VR_VL32_get());
		public final static VRType VRASCII = new VRType("VRASCII", gdcmJNI.VR_VRASCII_get());
		public final static VRType VRBINARY = new VRType("VRBINARY", gdcmJNI.VR_VRBINARY_get());
		public final static VRType VR_VM1 = new VRType("VR_VM1", gdcmJNI.VR_VR_VM1_get());
		public final static VRType VRALL = new VRType("VRALL", gdcmJNI.VR_VRALL_get());
		public final static VRType VR_END = new VRType("VR_END", gdcmJNI.VR_VR_END_get());

		public final int swigValue() {
			return swigValue;
		}

		@Override
		public String toString() {
			return swigName;
		}

		/**
		 * Tries the value as an index first, e.g. 5 returns swigValues[5] when that entry holds 5.
		 * Otherwise it scans every entry and throws IllegalArgumentException when none match,
		 * including for negative input.
		 */
		public static VRType swigToEnum(int swigValue) {
			if (swigValue < swigValues.length &&
				swigValue >= 0 &&
				swigValues[swigValue].swigValue == swigValue) {
				return swigValues[swigValue];
			}
			for (int i = 0; i < swigValues.length; i++) {
				if (swigValues[i].swigValue == swigValue) {
					return swigValues[i];
				}
			}
			throw new IllegalArgumentException(
					"No enum " + VRType.class + " with value " + swigValue);
		}

		/**
		 * swigNext holds the next automatic value for the name-only constructor. The other
		 * constructors set it to one past the value they store.
		 */
		private VRType(String swigName) {
			this.swigName = swigName;
			this.swigValue = swigNext++;
		}

		private VRType(String swigName, int swigValue) {
			this.swigName = swigName;
			this.swigValue = swigValue;
			swigNext = swigValue + 1;
		}

		private VRType(String swigName, VRType swigEnum) {
			this.swigName = swigName;
			this.swigValue = swigEnum.swigValue;
			swigNext = this.swigValue + 1;
		}

		private static VRType[] swigValues = { INVALID, AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OW, PN, SH, SL, SQ, SS, ST, TM, UI, UL, UN, US, UT, OB_OW, US_SS, US_SS_OW, VL16, VL32, VRASCII, VRBINARY, VR_VM1, VRALL, VR_END };
		private static int swigNext = 0;
		private final int swigValue;
		private final String swigName;
	}
}

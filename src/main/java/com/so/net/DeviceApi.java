/*
 * Binds a native device library through JNA and exposes it as groups of static Java methods for
 * device state, display, signing, images, files, crypto, buttons, promo screens and continuous
 * scrolling. Every entry point reaches the library through n(), which loads it on first use after
 * adding candidate directories next to the running jar to JNA's search path. The private helpers
 * near the end pass each native call to Call and turn its int or pointer result into a boolean, an
 * Optional, a list or an octet array. Native callbacks are wrapped and kept in static fields, one
 * per kind, and each registration replaces the one before. Structs and buffers returned as
 * pointers are read first and only then released with free.
 */
package com.so.net;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;

/**
 * Static-only holder, so the private constructor below keeps it from being instantiated.
 */
public final class DeviceApi
{
	private DeviceApi()
	{

	}

	/**
	 * Used only by defaultFailureCallback to report native failures.
	 */
	private final static Logger LOGGER = Logger.getLogger(DeviceApi.class.getName());

	/**
	 * Replaced on every setFailureCallback call, including the one that load(Library) makes with
	 * the default callback.
	 */
	static NativeFailureCallback failureCallback;
	/**
	 * Stays empty until a load succeeds. isEmpty() checks it, so n() loads again whenever it is
	 * still empty.
	 */
	private static Optional<NativeDeviceApi> lib = Optional.empty();

	final static int ERROR = -1000;

	/**
	 * Passed both to JNA's search-path registry and to Native.load, so the two must use the same
	 * name for the added directories to be searched.
	 */
	private final static String SIG_DEVICE_API_WRAPPER_NE = "SigDeviceAPI.WrapperNE";
	/**
	 * Directory name prefix looked for beside the jar, with or without an OS suffix appended.
	 */
	private final static String NATIVE_DEVICE_API = "NativeDeviceAPI";

	/**
	 * The search paths must be registered before Native.load runs, because JNA reads them when it
	 * resolves the library. If loading fails, Native.load throws and lib is left unchanged.
	 */
	public static void load()
	{
		LibSearchPaths.addSearchPaths(SIG_DEVICE_API_WRAPPER_NE, NATIVE_DEVICE_API);
		load(Native.load(SIG_DEVICE_API_WRAPPER_NE, NativeDeviceApi.class));
	}

	/**
	 * A null library leaves lib empty. Any other Library is cast to NativeDeviceApi. The default
	 * failure callback is registered after lib is assigned, so the n() inside setFailureCallback
	 * finds it present.
	 */
	static void load(final Library library)
	{
		lib = Optional.ofNullable(library)
			.map(x -> (NativeDeviceApi) x);

		setFailureCallback(defaultFailureCallback);
	}

	/**
	 * Builds the list of existing directories where the native library may be found, starting from
	 * the location of the code source that holds DeviceApi.
	 */
	static class LibSearchPaths
	{
		/**
		 * Every existing candidate directory is registered under libName, in the order getLibDirs
		 * returns them.
		 */
		static void addSearchPaths(final String libName, final String prefix)
		{
			final Consumer<Path> add = path -> NativeLibrary.addSearchPath(libName, path.toString());

			getLibDirs(prefix)
				.forEach(add);
		}

		private static List<Path> getLibDirs(final String prefix)
		{
			return getLibDirs(prefix, getLibDirParents());
		}

		/**
		 * Returns the jar's directory and then its parent. For a jar at /opt/app/lib/x.jar that
		 * gives /opt/app/lib and /opt/app. The list is empty when the location cannot be turned
		 * into a URI.
		 */
		private static List<Path> getLibDirParents()
		{
			final List<Path> startDirs = new ArrayList<>();

			getJarDir()
				.ifPresent(x -> startDirs.add(x));

			getJarDir()
				.map(Path::getParent)
				.ifPresent(x -> startDirs.add(x));

			return startDirs;
		}

		/**
		 * Unsuffixed directories come first for all parents, then the OS-suffixed ones. On Linux
		 * with the parents above the order is lib/NativeDeviceAPI, app/NativeDeviceAPI,
		 * lib/NativeDeviceAPI-Linux-x64, app/NativeDeviceAPI-Linux-x64. On an unrecognised OS the
		 * suffix is empty, so the second pass yields the same directories again.
		 */
		private static List<Path> getLibDirs(final String prefix, final List<Path> parents)
		{
			final ArrayList<Path> libDirs = new ArrayList<>();

			getLibDirs(prefix, "", parents)
				.forEach(d -> libDirs.add(d));

			getLibDirs(prefix, getOsSuffix(), parents)
				.forEach(d -> libDirs.add(d));

			return libDirs;
		}

		/**
		 * Parents whose candidate path does not exist are dropped, so the result holds only paths
		 * that existed when checked.
		 */
		private static List<Path> getLibDirs(final String prefix, final String suffix, final List<Path> parents)
		{
			return parents
				.stream()
				.flatMap(p -> F.stream(getLibDir(prefix, suffix, p)))
				.collect(Collectors.toList());
		}

		/**
		 * The path is built by string concatenation, parent + separator + prefix + suffix.
		 * File.exists is true for files as well as directories.
		 */
		private static Optional<Path> getLibDir(final String prefix, final String suffix, final Path parent)
		{
			final Path dir = Paths.get(parent.toString() + File.separatorChar + prefix + suffix);

			return dir.toFile().exists() ? Optional.of(dir) : Optional.empty();
		}

		/**
		 * Windows picks its suffix by JVM pointer size, Linux has a fixed x64 suffix, and macOS
		 * picks by architecture. Any other OS gets an empty suffix.
		 */
		private static String getOsSuffix()
		{
			return SystemUtils.IS_OS_WINDOWS ? getWinOsSuffix() :
				SystemUtils.IS_OS_LINUX ? "-Linux-x64" :
				SystemUtils.IS_OS_MAC_OSX ? getOsXSuffix() :
				"";
		}

		/**
		 * The pointer size reflects the running JVM process, not the OS. A 32-bit JVM on 64-bit
		 * Windows therefore searches the x86 directory.
		 */
		private static String getWinOsSuffix()
		{
			final int pointerSize = Native.POINTER_SIZE;
			return (4 == pointerSize) ? "-win-x86" : "-win-x64";
		}

		/**
		 * Any os.arch value containing "aarch64" selects the arm64 directory, and every other
		 * macOS architecture selects the x64 one.
		 */
		private static String getOsXSuffix()
		{
			final String arch = SystemUtils.OS_ARCH;
			return arch.contains("aarch64") ? "-arm64" : "-osx-x64";
		}

		private static Optional<Path> getJarDir()
		{
			return getJarPath().map(Path::getParent);
		}

		/**
		 * Converts the code source location to a Path. When classes are loaded from a directory
		 * rather than a jar, that directory itself is the location, so getJarDir returns its
		 * parent.
		 */
		private static Optional<Path> getJarPath()
		{
			try
			{
				return Optional.of(DeviceApi.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.map(Paths::get);
			}
			catch (final URISyntaxException e)
			{
				return Optional.empty();
			}
		}
	}

	static boolean isEmpty()
	{
		return !lib.isPresent();
	}

	/**
	 * Loads on first use. When load throws, the error reaches the caller of whichever public
	 * method triggered it. The result is empty only if a load finished without a library.
	 */
	static Optional<NativeDeviceApi> n()
	{
		if (isEmpty())
			load();
		return lib;
	}

	/**
	 * FreeAll releases the native allocations first, and only then does SharedCleaner.clean run on
	 * the Java side.
	 */
	public static void close()
	{
		call(n -> n.FreeAll());
		SharedCleaner.clean();
	}

	/**
	 * The native side receives the wrapper, not the caller's object. Each registration replaces
	 * the wrapper held before. The library is loaded first, since its load registers the default
	 * callback. The result is false when the library is absent or the call does not succeed.
	 */
	public static boolean setFailureCallback(final FailureCallback callback)
	{
		n();
		// Held in a static field so the native side keeps a reachable callback.
		failureCallback = (failureType, errorCode) -> callback.call(failureType, errorCode);
		return callSuccessOrFail(n -> n.set_failure_callback(failureCallback));
	}

	/**
	 * Lets the native library preload its runtime ahead of the first regular call.
	 */
	public static void preload_runtime()
	{
		// The native routine returns nothing, so no success flag is produced.
		callProcedure(n -> n.preload_runtime());
	}

	/**
	 * Can be used to test the presence of the native library.
	 */
	public static Optional<String> getHello()
	{
		return callCharString(n -> n.GetHello());
	}

	/**
	 * Subtracts two integer numbers; meant for testing the native binding.
	 */
	public static Optional<Integer> subtract(final int a, final int b)
	{
		// The raw native result is returned without any status conversion, so the Optional is
		// empty only when no library is present.
		return n().map(n -> n.Subtract(a, b));
	}

	/**
	 * Echoes a string; meant for testing the native binding.
	 */
	public static Optional<String> echo(final String text)
	{
		return callCharString(n -> n.Echo(Marshal.toCharString(text)));
	}

	public final static class Device
	{
		private Device()
		{

		}

		/**
		 * Wraps one device name from enumeration. Instances are made only from strings that
		 * F.isBlank does not reject, and are passed back to setDevice.
		 */
		public static final class Name
		{
			private final String name;

			private Name(final String name)
			{
				this.name = name;
			}

			@Override
			public String toString()
			{
				return name;
			}

			private static Optional<Name> of(final String name)
			{
				return F.isBlank(name) ? Optional.empty() : Optional.of(new Name(name));
			}

			/**
			 * Keeps the native order and drops rejected entries, so the list can be shorter than
			 * the native one.
			 */
			private static List<Name> of(final List<String> names)
			{
				return names
					.stream()
					.flatMap(x -> F.stream(of(x)))
					.collect(Collectors.toList());
			}

			/**
			 * Derived only from name, matching equals. Two Names holding the same string hash to
			 * 67*5 plus that string's hash.
			 */
			@Override
			public int hashCode()
			{
				int hash = 5;
				hash = 67 * hash + Objects.hashCode(this.name);
				return hash;
			}

			@Override
			public boolean equals(final Object obj)
			{
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				final Name other = (Name) obj;
				return Objects.equals(this.name, other.name);
			}
		}

		/**
		 * The device state's Mode field is matched against these ordinals, from StandardSign at 0
		 * to SimpleDialogSign at 14. Inserting or reordering constants changes which native value
		 * maps to which mode.
		 */
		public enum Mode
		{
			StandardSign,
			CustomerLogo,
			Calibrate,
			SignBmpPrepare,
			SignBmpRun,
			DocumentView,
			Configuration,
			Dialog,
			PadOpenSign,
			PadOpenDirect,
			Boot,
			Suspend,
			SignConfirm,
			DocumentSign,
			SimpleDialogSign,
		}

		/**
		 * The ordinal is what is sent and read, so the order is 0 for DEG_0, 1 for DEG_180, 2 for
		 * DEG_90 and 3 for DEG_270. It must not be re-sorted by angle.
		 */
		public enum Orientation
		{
			DEG_0,
			DEG_180,
			DEG_90,
			DEG_270,
		}

		public final static class State
		{
			private State()
			{

			}

			/**
			 * The raw int read from the state struct is resolved through F.parseEnum against Mode
			 * ordinals. A missing struct gives empty.
			 */
			public static Optional<Mode> getMode()
			{
				return getInt(Field.Mode)
					.flatMap(F.parseEnum(Mode.class, m -> m.ordinal()));
			}

			public static Optional<Orientation> getOrientation()
			{
				return getInt(Field.Rotated)
					.flatMap(F.parseEnum(Orientation.class, m -> m.ordinal()));
			}

			/**
			 * Only the ordinal is sent, so DEG_90 goes to the device as 2.
			 */
			public static boolean setOrientation(final Orientation orientation)
			{
				return callSuccessOrFail(n -> n.SetDeviceDisplayOrientation(orientation.ordinal()));
			}

			public static Optional<Integer> getBatteryState()
			{
				return getInt(Field.BatteryState);
			}

			public static Optional<Integer> getOpenState()
			{
				return getInt(Field.OpenState);
			}

			public static Optional<Integer> getBrightness()
			{
				return getInt(Field.Brightness);
			}

			public static boolean setBrightness(final int brightness)
			{
				return callSuccessOrFail(n -> n.SetDeviceBrightness(brightness));
			}

			/**
			 * Each call fetches and frees a fresh state struct. Reading two fields therefore takes
			 * two native calls, and the values may come from different snapshots.
			 */
			private static Optional<Integer> getInt(final Field field)
			{
				return callStruct(n -> n.GetDeviceState(), field);
			}

			/**
			 * The ordinal is the index of a 4-byte int in the native state struct. Mode at 6 is
			 * read at offset 24 and Brightness at 12 at offset 48, so the order must match the
			 * native layout.
			 */
			enum Field
			{
				IsValid,
				PadLocked,
				AdminKeySet,
				PreDocHashSet,
				FinalDocHashSet,
				AesContextSet,
				Mode,
				Rotated,
				RsaSignStatus,
				ButtonEvent,
				BatteryState,
				RotationButtonVisible,
				Brightness,
				OpenState,
				UserScriptExecutionState,
				ConfigurationState,
				ErrorFlags
			}

			/**
			 * Returned as the raw native int, with no status conversion.
			 */
			public static Optional<Integer> getFreeRam()
			{
				return DeviceApi.n().map(n -> n.GetDeviceFreeRamSize());
			}
		}

		public final static class Display
		{
			private Display()
			{

			}

			public static Optional<Integer> getWidth()
			{
				return n().map(n -> n.GetDeviceDisplayWidth());
			}

			public static Optional<Integer> getHeight()
			{
				return n().map(n -> n.GetDeviceDisplayHeight());
			}

			public static Optional<Double> getWidthInMillimeters()
			{
				return n().map(n -> n.GetDeviceDisplayWidthInMillimeters());
			}

			public static Optional<Double> getHeightInMillimeters()
			{
				return n().map(n -> n.GetDeviceDisplayHeightInMillimeters());
			}

			public static Optional<Integer> getWidthSansButtonBar()
			{
				return n().map(n -> n.GetDeviceDisplayWidthSansButtonBar());
			}

			public static Optional<Integer> getHeightSansButtonBar()
			{
				return n().map(n -> n.GetDeviceDisplayHeightSansButtonBar());
			}

			public static Optional<Size> getSize()
			{
				return getSize(n -> n.GetDeviceDisplaySize());
			}

			public static Optional<Size> getSizeSansBar()
			{
				return getSize(n -> n.GetDeviceDisplaySizeSansBar());
			}

			public static Optional<SizeF> getPixelSize()
			{
				return getSizeF(n -> n.GetDevicePixelSize());
			}

			/**
			 * The pointer from get is decoded and freed by Size.of. Nothing is decoded when the
			 * library is absent.
			 */
			private static Optional<Size> getSize(final Function<NativeDeviceApi, Pointer> get)
			{
				return n()
					.map(get)
					.map(pointer -> Size.of(pointer));
			}

			private static Optional<SizeF> getSizeF(final Function<NativeDeviceApi, Pointer> get)
			{
				return n()
					.map(get)
					.map(pointer -> SizeF.of(pointer));
			}

			public final static class Size
			{
				public final int width;
				public final int height;

				private Size(final int width, final int height)
				{
					this.width = width;
					this.height = height;
				}

				/**
				 * Reads two consecutive 32-bit ints, width at byte 0 and height at byte 4. Both
				 * are copied out before free, since the memory is released afterwards.
				 */
				private static Size of(final Pointer p)
				{
					final int width = p.getInt(0);
					final int height = p.getInt(4);

					free(p);

					return new Size(width, height);
				}
			}

			public final static class SizeF
			{
				public final double width;
				public final double height;

				private SizeF(final double width, final double height)
				{
					this.width = width;
					this.height = height;
				}

				/**
				 * Reads two doubles from offset 0, width first and then height, before the struct
				 * is freed.
				 */
				private static SizeF of(final Pointer p)
				{
					final double[] widthHeight = p.getDoubleArray(0, 2);

					free(p);

					return new SizeF(widthHeight[0], widthHeight[1]);
				}
			}
		}

		public final static class Touch
		{
			private Touch()
			{

			}

			public static Optional<Integer> getHeight()
			{
				return n().map(n -> n.GetDeviceTouchHeight());
			}

			public static Optional<Integer> getWidth()
			{
				return n().map(n -> n.GetDeviceTouchWidth());
			}
		}

		/**
		 * Each getter reads one int slot of the native feature struct through callStruct, so every
		 * call is its own fetch and free.
		 */
		public final static class Features
		{
			private Features()
			{

			}

			public static Optional<Integer> colorDevice()
			{
				return getInt(Field.ColorDevice);
			}

			public static Optional<Integer> portraitMode()
			{
				return getInt(Field.PortraitMode);
			}

			public static Optional<Integer> emPen()
			{
				return getInt(Field.Empen);
			}

			public static Optional<Integer> emPenUpdate()
			{
				return getInt(Field.EmpenUpdate);
			}

			public static Optional<Integer> configPromoScreenDelay()
			{
				return getInt(Field.ConfigPromoScreenDelay);
			}

			public static Optional<Integer> simpleDialog()
			{
				return getInt(Field.SimpleDialog);
			}

			public static Optional<Integer> continuousScrolling()
			{
				return getInt(Field.ContinuousScrolling);
			}

			public static Optional<Integer> soiFormat()
			{
				return getInt(Field.SOIFormat);
			}

			public static Optional<Integer> vCom()
			{
				return getInt(Field.VCom);
			}

			public static Optional<Integer> touchConfig()
			{
				return getInt(Field.TouchConfig);
			}

			public static Optional<Integer> enhancedCryptoId()
			{
				return getInt(Field.EnhancedCryptoId);
			}

			public static Optional<Integer> openStateDetection()
			{
				return getInt(Field.OpenStateDetection);
			}

			public static Optional<Integer> brightnessChange()
			{
				return getInt(Field.BrightnessChange);
			}

			public static Optional<Integer> internalClk()
			{
				return getInt(Field.InternalCLK);
			}

			private static Optional<Integer> getInt(final Field field)
			{
				return callStruct(n -> n.GetDeviceFeatures(), field);
			}

			/**
			 * Slot 0 is Reserved, so ColorDevice is read at offset 4 and InternalCLK, at ordinal
			 * 14, at offset 56. The order must follow the native struct.
			 */
			private enum Field
			{
				Reserved,
				ColorDevice,
				PortraitMode,
				Empen,
				EmpenUpdate,
				ConfigPromoScreenDelay,
				SimpleDialog,
				ContinuousScrolling,
				SOIFormat,
				VCom,
				TouchConfig,
				EnhancedCryptoId,
				OpenStateDetection,
				BrightnessChange,
				InternalCLK
			}
		}

		public final static class Info
		{
			private Info()
			{

			}

			public static Optional<Integer> getProductId()
			{
				return n().map(n -> n.GetDeviceProductId());
			}

			public static Optional<Integer> getVendorId()
			{
				return n().map(n -> n.GetDeviceVendorId());
			}

			public static Optional<String> getProductName()
			{
				return callCharString(n -> n.GetDeviceProductName());
			}

			public static Optional<String> getVendorName()
			{
				return callCharString(n -> n.GetDeviceVendorName());
			}

			public static Optional<String> getSerialNumber()
			{
				return callCharString(n -> n.GetDeviceSerialNumber());
			}

			public static Optional<String> getFirmwareVersion()
			{
				return callCharString(n -> n.GetDeviceFirmwareVersion());
			}
		}
	}

	/**
	 * natCallback holds the current wrapper and is replaced by each set call, kept reachable for
	 * the same reason as failureCallback.
	 */
	public static final class SignFinished
	{
		static NativeCallback natCallback;

		private SignFinished()
		{

		}

		/**
		 * The wrapper takes no arguments from the native side and simply invokes the Java
		 * callback. The result reports whether the native registration succeeded.
		 */
		public static boolean set(final Callback callback)
		{
			natCallback = () -> callback.call();
			return callSuccessOrFail(n -> n.SetSignFinishedCallback(natCallback));
		}

		public static Optional<Boolean> getIsEnabled()
		{
			return callBool(n -> n.GetSignFinishedIsEnabled());
		}

		public static boolean enable()
		{
			return setIsEnabled(true);
		}

		public static boolean disable()
		{
			return setIsEnabled(false);
		}

		/**
		 * The boolean is converted to an int with F.toInt before it is sent.
		 */
		private static boolean setIsEnabled(final boolean enabled)
		{
			return callSuccessOrFail(n -> n.SetSignFinishedIsEnabled(F.toInt(enabled)));
		}

		/**
		 * The raw native value in milliseconds, with no status conversion.
		 */
		public static Optional<Integer> getTimeout()
		{
			return n().map(n -> n.GetSignFinishedMillisecondsTimeout());
		}

		public static boolean setTimeout(final int timeoutInMilliseconds)
		{
			return callSuccessOrFail(n -> n.SetSignFinishedMillisecondsTimeout(timeoutInMilliseconds));
		}

		public interface Callback
		{
			void call();
		}
	}

	public final static class Disconnect
	{
		/**
		 * Holds the current disconnect wrapper. It is replaced by each set call and kept reachable
		 * while registered.
		 */
		static NativeCallback natCallback;

		private Disconnect()
		{

		}

		/**
		 * Registers a callback that is called when the device gets disconnected.
		 */
		public static boolean set(final Callback callback)
		{
			natCallback = () -> callback.call();
			return callSuccessOrFail(n -> n.SetDisconnectCallback(natCallback));
		}

		public interface Callback
		{
			void call();
		}
	}

	public final static class SignStarted
	{
		/**
		 * Holds the current sign-started wrapper. It is replaced by each set call and kept
		 * reachable while registered.
		 */
		static NativeCallback natCallback;

		private SignStarted()
		{

		}

		/**
		 * Registers a callback that is called when signing starts.
		 */
		public static boolean set(final Callback callback)
		{
			natCallback = () -> callback.call();
			return callSuccessOrFail(n -> n.SetSignStartedCallback(natCallback));
		}

		public interface Callback
		{
			void call();
		}
	}

	public final static class SignImageChanged
	{
		/**
		 * Holds the current image-changed wrapper. It is replaced by each set call and kept
		 * reachable while registered.
		 */
		static NativeCallback natCallback;

		private SignImageChanged()
		{

		}

		/**
		 * Registers a callback that is called when the signature image changes.
		 */
		public static boolean set(final Callback callback)
		{
			natCallback = () -> callback.call();
			return callSuccessOrFail(n -> n.SetSignImageChangedCallback(natCallback));
		}

		/**
		 * Queries the minimum interval in milliseconds between calls to the signature image changed callback.
		 */
		public static Optional<Integer> getThrottle()
		{
			return n().map(n -> n.GetSignImageChangedMillisecondsThrottle());
		}

		/**
		 * Sets the minimum interval in milliseconds between calls to the signature image changed callback.
		 * @param intervalInMilliseconds the new interval in milliseconds.
		 */
		public static boolean setThrottle(final int intervalInMilliseconds)
		{
			return callSuccessOrFail(n -> n.SetSignImageChangedMillisecondsThrottle(intervalInMilliseconds));
		}

		public interface Callback
		{
			void call();
		}
	}

	/**
	 * Logs the failure type in decimal and the error code both in hex and in decimal. For
	 * failureType 2 and errorCode -5 the message ends with "failure type: 2, error code: fffffffb
	 * (-5)."
	 */
	static final FailureCallback defaultFailureCallback = (failureType, errorCode) ->
	{
		final String hexErrorCode = Integer.toHexString(errorCode);

		final String message =
			"FailureCallback called, " +
			String.format("failure type: %d, ", failureType) +
			String.format("error code: %s (%d).", hexErrorCode, errorCode);

		LOGGER.severe(message);
	};

	/**
	 * Releases native memory known only by its address, returning the native status int from call.
	 */
	static int free(final long p)
	{
		return call(n -> n.Free(p));
	}

	/**
	 * Releases a native buffer given as a Pointer. Decoders call it once they have copied the
	 * fields they need.
	 */
	static int free(final Pointer p)
	{
		return call(n -> n.Free(p));
	}

	/*
	 * Frees all pointers allocated by the native library.
	 */
	static int freeAll()
	{
		return call(n -> n.FreeAll());
	}

	/**
	 * Returns the native error code through call, without turning it into a boolean.
	 */
	static int getLastSigError()
	{
		return call(n -> n.GetLastSigError());
	}

	public static List<Device.Name> enumerateDevices()
	{
		return enumerateDevices(n -> n.EnumerateDevices());
	}

	/**
	 * The filter's ordinal is the number sent to the native enumeration.
	 */
	public static List<Device.Name> enumerateDevices(final Filter filter)
	{
		return enumerateDevices(n -> n.EnumerateDevicesFilter(filter.ordinal()));
	}

	/**
	 * Any has ordinal 0, so the search is unfiltered.
	 */
	public static List<Device.Name> deviceSearch()
	{
		return deviceSearch(Filter.Any);
	}

	public static List<Device.Name> deviceSearch(final Filter filter)
	{
		return enumerateDevices(n -> n.DeviceSearch(filter.ordinal()));
	}

	/**
	 Filter parameters for the device search and enumerate device functions.
	 */
	public enum Filter
	{
		Any,
		StepOver,
		TabletPc,
		Topaz,
		NaturaSignV1,
		SmartPhone,
		MSInkTablet,
		NaturaSignV3,
		NaturaSignColour,
		NaturaSignColourM,
		NaturaSignColourM2,
		NaturaSignMobile,
		NaturaSignFlawless,
		NaturaSignComfort,
		NaturaSignClassic,
		NaturaSignBiometric,
		NaturaSignMobile15,
		NaturaSignColorPad2,
		NaturaSignUniversal,
		NaturaSignBrilliance,
		DuraSignBiometric,
		NaturaSignColourBiometric,
		NaturaSignMobileBiometric,
		DuraSignGen13Standard,
		DuraSignGen13Biometric,
	}

	/**
	 * The native list is decoded into strings and freed by Marshal, and then blank entries are
	 * dropped. When the call yields no pointer, an empty Stack is returned, which callers can
	 * still use as a List.
	 */
	private static List<Device.Name> enumerateDevices(final Function<NativeDeviceApi, Pointer> func)
	{
		return callPointer(func)
			.map(p -> Marshal.getLengthPrefixedStringsAndFree(p))
			.map(names -> Device.Name.of(names))
			.orElse(new Stack<>());
	}

	/**
	 After a call to enumerateDevices() or deviceSearch(), a device can be chosen by calling setDevice().
	 */
	public static boolean setDevice(final Device.Name device)
	{
		// The chosen name is converted with Marshal.toCharString before being sent. The result
		// reports native success.
		return callSuccessOrFail(n -> n.SetDevice(Marshal.toCharString(device)));
	}

	public static boolean startSignatureMode(final SignatureMode signatureMode)
	{
		// Sends the mode's fixed int, not an ordinal.
		return callSuccessOrFail(n -> n.StartSignatureMode(signatureMode.mode));
	}

	public final static class Communication
	{
		private Communication()
		{

		}

		public static boolean useUSB()
		{
			// USB takes no endpoint, so an empty address and port 0 are sent.
			return set(Type.USB, "", 0);
		}

		public static boolean useTCP(final InetAddress address, final int port)
		{
			// getHostAddress yields the textual IP of the given address, which is sent together
			// with the port unchanged.
			return set(Type.TCP, address.getHostAddress(), port);
		}

		private static boolean set(final Type type, final String address, final int port)
		{
			return callSuccessOrFail(n -> n.SetCommunicationType(type.ordinal(), Marshal.toCharString(address), port));
		}

		/**
		 * The ordinal is the native communication type, with USB at 0 and TCP at 1. Citrix has no
		 * public setter here.
		 */
		private enum Type
		{
			USB,
			TCP,
			Citrix
		}
	}

	/**
	 The signature mode passed to startSignatureMode().
	 */
	public final static class SignatureMode
	{
		private final int mode;

		private SignatureMode(final int mode)
		{
			this.mode = mode;
		}

		private static SignatureMode of(final int mode)
		{
			return new SignatureMode(mode);
		}

		public static final SignatureMode Standard = of(0);
		public static final SignatureMode SignInDocument = of(6);
		public static final SignatureMode SimpleDialog = of(14);
	}

	public static boolean stopSignatureCapture()
	{
		return callSuccessOrFail(n -> n.StopSignatureCapture());
	}

	public final static class SignatureImage
	{
		private SignatureImage()
		{

		}

		/**
		 * The PNG buffer is decoded into an image and freed by Marshal. The result is empty when
		 * the library returns no pointer or decoding produces nothing.
		 */
		public static Optional<BufferedImage> get(final int width, final int height)
		{
			return callPointer(n -> n.GetSignatureImageAsPng(width, height))
				.flatMap(p -> Marshal.getLengthPrefixedImageAndFree(p));
		}

		public static Optional<Alignment> getAlignment()
		{
			// Wraps the raw native mask as it is, so masks read back may combine bits in any way.
			return n().map(n -> Alignment.of(n.GetSignatureImageAlignment()));
		}

		public static boolean setAlignment(final Alignment alignment)
		{
			return callSuccessOrFail(n -> n.SetSignatureImageAlignment(alignment.mask));
		}

		/**
		 * Immutable bit-flag builder. Each call returns a new instance with one more bit set: left
		 * 1, right 2, top 4, bottom 8, centered 16. For example, get().left().top() carries the
		 * mask 5, and repeating a call changes nothing.
		 */
		public final static class Alignment
		{
			private final int mask;

			private Alignment(final int mask)
			{
				this.mask = mask;
			}

			private static Alignment of(final int mask)
			{
				return new Alignment(mask);
			}

			public static Alignment get()
			{
				return of(0);
			}

			public Alignment left()
			{
				return of(mask | 1);
			}

			public Alignment right()
			{
				return of(mask | 2);
			}

			public Alignment top()
			{
				return of(mask | 4);
			}

			public Alignment bottom()
			{
				return of(mask | 8);
			}

			public Alignment centered()
			{
				return of(mask | 16);
			}
		}

		/**
		 Returns the color of the signature background.
		 */
		public static Optional<Color> getBackgroundColor()
		{
			return n().map(n -> F.fromArgb(n.GetSignatureImageBackgroundColor()));
		}

		/**
		 Sets the signature background color.
		 */
		public static boolean setBackgroundColor(final Color color)
		{
			return callSuccessOrFail(n -> n.SetSignatureImageBackgroundColor(F.toArgb(color)));
		}

		public static Optional<Color> getLineColor()
		{
			return n().map(n -> F.fromArgb(n.GetSignatureImageLineColor()));
		}

		public static boolean setLineColor(final Color color)
		{
			return callSuccessOrFail(n -> n.SetSignatureImageLineColor(F.toArgb(color)));
		}

		public static Optional<Double> getLineWidth()
		{
			return n().map(n -> n.GetSignatureImageLineWidth());
		}

		public static boolean setLineWidth(final double width)
		{
			return callSuccessOrFail(n -> n.SetSignatureImageLineWidth(width));
		}

		/**
		 * Reads and then writes the width in two separate native calls. Width 2.0 with factor 1.5
		 * becomes 3.0. The result is false when the read gives nothing or the write fails.
		 */
		public static boolean multiplyLineWidth(final double factor)
		{
			return getLineWidth()
				.map(w -> setLineWidth(w * factor))
				.orElse(false);
		}

		/**
		 Defines how the signature is resized when converted into an image.
		 */
		public static boolean setResizeOption(final ResizeOption resizeOption)
		{
			return callSuccessOrFail(n -> n.SetSignatureImageResizeOption(resizeOption.mask));
		}

		/**
		 * Immutable bit-flag builder like Alignment: crop 1, stretch 2, keepAspectRatio 4,
		 * embedIntoSignBackground 8. For example, get().stretch().keepAspectRatio() sends 6.
		 */
		public final static class ResizeOption
		{
			private final int mask;

			private ResizeOption(final int mask)
			{
				this.mask = mask;
			}

			private static ResizeOption of(final int mask)
			{
				return new ResizeOption(mask);
			}

			public static ResizeOption get()
			{
				return of(0);
			}

			public ResizeOption crop()
			{
				return of(mask | 1);
			}

			public ResizeOption stretch()
			{
				return of(mask | 2);
			}

			public ResizeOption keepAspectRatio()
			{
				return of(mask | 4);
			}

			public ResizeOption embedIntoSignBackground()
			{
				return of(mask | 8);
			}
		}
	}

	public final static class DriverXmlCertificate
	{
		private DriverXmlCertificate()
		{

		}

		/**
		 * Only the path string is sent. The certificate file is opened on the native side.
		 */
		public static boolean set(final Path path)
		{
			return callSuccessOrFail(n -> n.SetDriverXmlCertificateFromPath(Marshal.toCharString(path)));
		}

		/**
		 Returns the driver.xml certificate that has been set.
		 */
		public static byte[] get()
		{
			return callOctets(n -> n.GetDriverXmlCertificate());
		}
	}

	public final static class License
	{
		private License()
		{

		}

		public static boolean set(final String license)
		{
			return callSuccessOrFail(n -> n.SetDriverLicenseString(Marshal.toCharString(license)));
		}
	}

	public static boolean setCustomerLogoMode()
	{
		return callSuccessOrFail(n -> n.SetCustomerLogoMode());
	}

	public static boolean calibrateSensor()
	{
		return callSuccessOrFail(n -> n.CalibrateSensor());
	}

	/**
	 * The native int result is turned into an Optional boolean by Call.callBool.
	 */
	public static Optional<Boolean> checkConnectedDevice(final String deviceName)
	{
		return callBool(n -> n.CheckConnectedDevice(Marshal.toCharString(deviceName)));
	}

	public final static class BlackAndWhitePad
	{
		private BlackAndWhitePad()
		{

		}

		public static boolean clearLcd()
		{
			return callSuccessOrFail(n -> n.ClearLcd());
		}

		/**
		 * The text is converted with Marshal.toCharString, and the font size is passed unchanged.
		 */
		public static boolean setSignText(final String text, final int fontSize)
		{
			return callSuccessOrFail(n -> n.SetSignText(Marshal.toCharString(text), fontSize));
		}
	}

	public static boolean setSignatureRectangle()
	{
		// Asks the native side for its standard rectangle, so no coordinates are sent.
		return callSuccessOrFail(n -> n.SetSignatureRectangleStandard());
	}

	/**
	 Uses scrolling if set, otherwise the window handle if set, otherwise the plain rectangle.
	 */
	public static boolean setSignatureRectangle(final SignatureRectangle signatureRectangle)
	{
		final SignatureRectangle.Rectangle rectangle = signatureRectangle.rectangle;
		final Optional<SignatureRectangle.Scrolling> scrolling = signatureRectangle.scrolling;
		final Optional<WinDef.HWND> windowHandle = signatureRectangle.windowHandle;

		// Scrolling wins over a window handle. When both are set, the handle is ignored, and only
		// when neither is set is the bare rectangle sent.
		return
			scrolling.isPresent() ? setSignatureRectangle(rectangle, scrolling.get()) :
			windowHandle.isPresent() ? setSignatureRectangle(rectangle, windowHandle.get()) :
			setSignatureRectangle(rectangle);
	}

	private static boolean setSignatureRectangle(
		final SignatureRectangle.Rectangle r,
		final SignatureRectangle.Scrolling s)
	{
		// The native side takes x, y, width, height, so left goes first and top second even though
		// the public factory takes top first.
		return callSuccessOrFail(n -> n.SetSignatureRectangleAndScrolling(
			r.left,
			r.top,
			r.width,
			r.height,
			s.scrollColumn,
			s.scrollRow,
			s.scrollOption.value,
			s.scrollCorrection.ordinal()));
	}

	private static boolean setSignatureRectangle(final SignatureRectangle.Rectangle r, final WinDef.HWND w)
	{
		return callSuccessOrFail(n -> n.SetSignatureRectangleWindow(r.left, r.top, r.width, r.height, w));
	}

	private static boolean setSignatureRectangle(final SignatureRectangle.Rectangle r)
	{
		return callSuccessOrFail(n -> n.SetSignatureRectangle(r.left, r.top, r.width, r.height));
	}

	/**
	 * Immutable. The with methods return a new instance that shares the same rectangle.
	 */
	public final static class SignatureRectangle
	{
		final Rectangle rectangle;
		final Optional<Scrolling> scrolling;
		final Optional<WinDef.HWND> windowHandle;

		private SignatureRectangle(
			final Rectangle rectangle,
			final Optional<Scrolling> scrolling,
			final Optional<WinDef.HWND> windowHandle)
		{
			this.rectangle = rectangle;
			this.scrolling = scrolling;
			this.windowHandle = windowHandle;
		}

		private static SignatureRectangle of(
			final Rectangle rectangle,
			final Optional<Scrolling> scrolling,
			final Optional<WinDef.HWND> windowHandle)
		{
			return new SignatureRectangle(rectangle, scrolling, windowHandle);
		}

		/**
		 * Arguments run top, left, width, height. For example, of(10, 20, 300, 100) reaches the
		 * native side as x 20 and y 10.
		 */
		public static SignatureRectangle of(final int top, final int left, final int width, final int height)
		{
			return new SignatureRectangle(Rectangle.of(top, left, width, height), Optional.empty(), Optional.empty());
		}

		/**
		 * Passing null clears any scrolling set before, because Optional.ofNullable turns it into
		 * empty.
		 */
		public SignatureRectangle withScrolling(final Scrolling scrolling)
		{
			return of(rectangle, Optional.ofNullable(scrolling), windowHandle);
		}

		public SignatureRectangle withWindowHandle(final WinDef.HWND windowHandle)
		{
			return of(rectangle, scrolling, Marshal.some(windowHandle));
		}

		public final static class Scrolling
		{
			private final int scrollColumn;
			private final int scrollRow;
			private final Option scrollOption;
			private final Correction scrollCorrection;

			private Scrolling(
				final int scrollColumn,
				final int scrollRow,
				final Option scrollOption,
				final Correction scrollCorrection)
			{
				this.scrollColumn = scrollColumn;
				this.scrollRow = scrollRow;
				this.scrollOption = scrollOption;
				this.scrollCorrection = scrollCorrection;
			}

			private static Scrolling of(
				final int scrollColumn,
				final int scrollRow,
				final Option scrollOption,
				final Correction scrollCorrection)
			{
				return new Scrolling(scrollColumn, scrollRow, scrollOption, scrollCorrection);
			}

			/**
			 * Defaults to the Default option (value 0) and the None correction (ordinal 0).
			 */
			public static Scrolling of(final int scrollColumn, final int scrollRow)
			{
				return of(scrollColumn, scrollRow, Option.Default, Correction.None);
			}

			public Scrolling withOption(final Option scrollOption)
			{
				return of(scrollColumn, scrollRow, scrollOption, scrollCorrection);
			}

			public Scrolling withCorrection(final Correction scrollCorrection)
			{
				return of(scrollColumn, scrollRow, scrollOption, scrollCorrection);
			}

			/**
			 * The ordinal is what is sent: None 0, FromTop 1, FromRight 2.
			 */
			public enum Correction
			{
				None,
				FromTop,
				FromRight
			}

			/**
			 * The constructor is private, so only the five constants below, 0, 3, 9, 6 and 12, can
			 * reach the native side.
			 */
			public final static class Option
			{
				private final int value;

				private Option(final int value)
				{
					this.value = value;
				}

				private static Option of(final int value)
				{
					return new Option(value);
				}

				public final static Option Default = of(0);
				public final static Option Scroll = of(3);
				public final static Option ScrollXCenterY = of(9);
				public final static Option ScrollYCenterX = of(6);
				public final static Option Center = of(12);
			}
		}

		/**
		 * Reachable only through SignatureRectangle.of, which fixes its argument order.
		 */
		private static class Rectangle
		{
			private final int top;
			private final int left;
			private final int width;
			private final int height;

			private Rectangle(final int top, final int left, final int width, final int height)
			{
				this.top = top;
				this.left = left;
				this.width = width;
				this.height = height;
			}

			private static Rectangle of(final int top, final int left, final int width, final int height)
			{
				return new Rectangle(top, left, width, height);
			}
		}
	}

	public static boolean setSignBackground(final BufferedImage image)
	{
		// The image is marshalled into a length-prefixed native buffer first. When that produces
		// nothing, false is returned without any native call.
		return Marshal.toLengthPrefixedImage(image)
			.map(p -> callSuccessOrFail(n -> n.SetSignBackground(p)))
			.orElse(false);
	}

	public static boolean setSignBackground(final BufferedImage image, final int page, final int numberOfPages)
	{
		// Page and page count are passed unchanged alongside the marshalled image.
		return Marshal.toLengthPrefixedImage(image)
			.map(p -> callSuccessOrFail(n -> n.SetSignBackgroundAndPageNumber(p, page, numberOfPages)))
			.orElse(false);
	}

	public final static class DocumentViewing
	{
		private DocumentViewing()
		{

		}

		public static boolean start(final BufferedImage image, final int pageNumber, final int numberOfPages)
		{
			// Returns false without a native call when the image cannot be marshalled.
			return Marshal.toLengthPrefixedImage(image)
				.map(p -> callSuccessOrFail(n -> n.SetDocumentViewing(p, pageNumber, numberOfPages)))
				.orElse(false);
		}

		public static boolean start(final Path path, final int pageNumber, final int numberOfPages)
		{
			// Only the path string is sent, so the file is read on the native side.
			return callSuccessOrFail(n -> n.SetDocumentViewingFromPath(Marshal.toCharString(path), pageNumber,
				numberOfPages));
		}
	}

	/**
	 Converts an image to SOI or vice versa.
	 */
	public final static class ConvertImage
	{
		private ConvertImage()
		{

		}

		/**
		 * Both paths are converted to char strings. The argument order, source then target, is
		 * kept for the native call.
		 */
		public static boolean toSoi(final Path pathToImage, final Path pathToSoi)
		{
			return callSuccessOrFail(n -> n.ConvertImageToSoi(Marshal.toCharString(pathToImage),
				Marshal.toCharString(pathToSoi)));
		}

		public static boolean fromSoi(final Path pathToSoi, final Path pathToImage)
		{
			return callSuccessOrFail(n -> n.ConvertSoiToImage(Marshal.toCharString(pathToSoi),
				Marshal.toCharString(pathToImage)));
		}
	}

	public final static class FileSystem
	{
		private FileSystem()
		{

		}

		public static List<FileInfo> getFileInfos()
		{
			// A missing list pointer yields a fresh empty list rather than an empty Optional.
			final Optional<Pointer> head = callPointer(n -> n.GetFileInfos());

			return head.isPresent() ? getFileInfoArray(head.get()) : new ArrayList<>();
		}

		private static List<FileInfo> getFileInfoArray(final Pointer head)
		{
			// Each element shares the list's head pointer and gets its own handle from
			// Marshal.getNativeArrayElements.
			return Marshal.getNativeArrayElements(head, p -> FileInfo.of(head, p));
		}

		/**
		 Copies a local file to the device's flash memory.

		 @param path is the source filepath.
		 */
		public static boolean copyToDevice(final Path path, final String deviceFileName)
		{
			return callSuccessOrFail(n -> n.CopyFileToDevice(Marshal.toCharString(path),
				Marshal.toCharString(deviceFileName)));
		}

		/**
		 Renames an existing file on the device's flash memory.

		 @return false on error, else true.
		 */
		public static boolean rename(final String oldFileName, final String newFileName)
		{
			return callSuccessOrFail(n -> n.RenameFileOnDevice(Marshal.toCharString(oldFileName),
				Marshal.toCharString(newFileName)));
		}

		/**
		 * Name, size and delete all address the file by its native handle, while copyTo goes by
		 * name.
		 */
		public final static class FileInfo extends Marshal.NativeArrayElement
		{
			private FileInfo(final Pointer head, final Pointer handle)
			{
				super(head, handle);
			}

			static FileInfo of(final Pointer head, final Pointer handle)
			{
				// The list builder registers the handle with SharedCleaner.
				return new FileInfo(head, handle);
			}

			public Optional<String> getName()
			{
				return callCharString(n -> n.GetFileInfoName(handle));
			}

			/**
			 Returns the file size in bytes, or nothing if the reported size is not positive.
			 */
			public Optional<Integer> getSize()
			{
				return n()
					.map(n -> n.GetFileInfoSize(handle))
					.flatMap(size -> Optional.ofNullable(0 < size ? size : null));
			}

			public boolean delete()
			{
				return callSuccessOrFail(n -> n.DeleteFile(handle));
			}

			/**
			 Copies this file from the device to the given path.
			 */
			public boolean copyTo(final Path path)
			{
				// Copies by the file's name, not its handle. When the name cannot be read, the
				// result is false without a copy attempt.
				return getName()
					.map(name -> callSuccessOrFail(n -> n.CopyFileFromDevice(Marshal.toCharString(name),
						Marshal.toCharString(path))))
					.orElse(false);
			}
		}
	}

	public final static class SDialog
	{
		/**
		 * Holds the current pen wrapper, replaced by each setPenCallback and kept reachable while
		 * registered.
		 */
		static NativePenCallback penCallback;

		private SDialog()
		{

		}

		public final static class PenEvent
		{
			public final int column;
			public final int row;
			public final Type type;

			private PenEvent(final int column, final int row, final Type type)
			{
				this.column = column;
				this.row = row;
				this.type = type;
			}

			public enum Type
			{
				Down,
				Up,
			}

			/**
			 * Only 0 means Down. Every other value, such as 1 or 7, is treated as Up.
			 */
			static Type getTypeOf(final int type)
			{
				return (0 == type) ? Type.Down : Type.Up;
			}

			/**
			 * A null pointer gives no event. Otherwise three consecutive ints are read at offsets
			 * 0, 4 and 8 as column, row and type. The pointer is not freed here.
			 */
			private static Optional<PenEvent> of(final Pointer p)
			{
				if (Pointer.NULL == p)
					return Optional.empty();

				final int step = Integer.BYTES;
				final int column = p.getInt(0 * step);
				final int row = p.getInt(1 * step);
				final int type = p.getInt(2 * step);
				return Optional.of(new PenEvent(column, row, getTypeOf(type)));
			}
		}

		/**
		 * Native events whose pointer is null are dropped, so the Java callback sees only decoded
		 * events.
		 */
		public static boolean setPenCallback(final PenCallback callback)
		{
			penCallback = nativePenEvent -> PenEvent.of(nativePenEvent)
				.ifPresent(callback::call);

			return DeviceApi.callSuccessOrFail(n -> n.SetPenCallback(penCallback));
		}

		public static boolean setMode()
		{
			return callSuccessOrFail(n -> n.SDialogSetMode());
		}

		public static boolean setImage(
			final BufferedImage image,
			final int column,
			final int row,
			final Buffer whichBuffer)
		{
			// The buffer ordinal is sent, Shadow 0 and Current 1. A non-marshallable image gives
			// false without a native call.
			return Marshal.toLengthPrefixedImage(image)
				.map(lpImage -> DeviceApi.callSuccessOrFail(
					n -> n.SDialogSetImage(lpImage, column, row, whichBuffer.ordinal())))
				.orElse(false);
		}

		public enum Buffer
		{
			Shadow,
			Current
		}

		public static boolean updateDisplay()
		{
			// Defaults to Switch, ordinal 0.
			return updateDisplay(UpdateBehaviour.Switch);
		}

		public static boolean updateDisplay(final UpdateBehaviour behaviour)
		{
			return callSuccessOrFail(n -> n.SDialogUpdateDisplay(behaviour.ordinal()));
		}

		public enum UpdateBehaviour
		{
			Switch,
			OverwriteShadow
		}

		public static boolean clearDisplay(final ClearBehaviour behaviour)
		{
			return callSuccessOrFail(n -> n.SDialogClearDisplay(behaviour.ordinal()));
		}

		/**
		 * Ordinals are Current 0, Shadow 1, Both 2, which is the reverse of Buffer's Shadow 0 and
		 * Current 1, so one cannot be substituted for the other.
		 */
		public enum ClearBehaviour
		{
			Current,
			Shadow,
			Both,
		}

		public static boolean setFont(final Path fontPath)
		{
			// Defaults to LoadOption.New, ordinal 0.
			return setFont(fontPath, LoadOption.New);
		}

		public static boolean setFont(final Path fontPath, final LoadOption loadOption)
		{
			return callSuccessOrFail(n -> n.SDialogSetFontFromPath(Marshal.toCharString(fontPath),
				loadOption.ordinal()));
		}

		public enum LoadOption
		{
			New,
			Reuse
		}

		public static boolean setText(final Text text)
		{
			// Both colours are converted with F.toArgb before sending.
			return callSuccessOrFail(n -> n.SDialogSetText(
				Marshal.toCharString(text.text),
				text.column,
				text.row,
				F.toArgb(text.foreColor),
				F.toArgb(text.backColor)));
		}

		public final static class Text
		{
			private final String text;
			private final Color foreColor;
			private final Color backColor;
			private final int column;
			private final int row;

			private Text(
				final String text,
				final int column,
				final int row,
				final Color foreColor,
				final Color backColor)
			{
				this.text = text;
				this.foreColor = foreColor;
				this.backColor = backColor;
				this.column = column;
				this.row = row;
			}

			/**
			 * Negative positions are clamped to 0, so (-5, 3) becomes (0, 3). The with methods go
			 * through here too and keep that rule.
			 */
			private static Text of(
				final String text,
				int column,
				int row,
				final Color foreColor,
				final Color backColor)
			{
				column = Math.max(0, column);
				row = Math.max(0, row);
				return new Text(text, column, row, foreColor, backColor);
			}

			public static Text of(final String text, final int column, final int row)
			{
				// Defaults to black text on a white background.
				return of(text, column, row, Color.BLACK, Color.WHITE);
			}

			public Text withForeColor(final Color foreColor)
			{
				return of(text, column, row, foreColor, backColor);
			}

			public Text withBackColor(final Color backColor)
			{
				return of(text, column, row, foreColor, backColor);
			}
		}

		public interface PenCallback
		{
			void call(PenEvent penEvent);
		}

		/**
		 Native counterpart of PenCallback handed to the library.
		 */
		private interface NativePenCallback extends com.sun.jna.Callback
		{
			void call(Pointer penEventPointer);
		}
	}

	public final static class Crypto
	{
		/**
		 * Holds the current async-hash wrapper, replaced on each setFinalDocumentHash32Async call
		 * and kept reachable for the native side.
		 */
		private static NativeSetFinalDocHashCallback setFinalDocHashCallback;

		private Crypto()
		{

		}

		public static byte[] decryptAesKey(
			final byte[] encryptedAesKey,
			final byte[] preliminaryDocumentHash,
			final Path pem)
		{
			// Both octet arrays are sent as length-prefixed native buffers, and the PEM file is
			// named by path.
			return callOctets(n -> n.DecryptAesKeyWithPemPath(
				Marshal.toLengthPrefixedBuffer(encryptedAesKey),
				Marshal.toLengthPrefixedBuffer(preliminaryDocumentHash),
				Marshal.toCharString(pem)));
		}

		public static Optional<String> decryptBioText(final String bioText, final byte[] aesKey)
		{
			// A key shorter than 32 bytes returns empty without a native call. Keys of 32 or more
			// bytes are passed as they are.
			return 32 <= aesKey.length
				? callCharString(n -> n.DecryptBioText32(Marshal.toCharString(bioText), aesKey))
				: Optional.empty();
		}

		/**
		 Hands the first 32 octets of the given array to the device as preliminary document hash.

		 @return false if the hash is shorter than 32 octets or the call failed.
		 */
		public static boolean setPreliminaryDocumentHash32(final byte[] octets)
		{
			return octets.length < 32 ? false : callSuccessOrFail(n -> n.SetPreliminaryDocumentHash32(octets));
		}

		public static byte[] getSignedDocumentHash()
		{
			return callOctets(n -> n.GetSignedDocumentHash());
		}

		public static byte[] getEncryptedAesKey()
		{
			return callOctets(n -> n.GetEncryptedAesKey());
		}

		public static boolean setFinalDocumentHash32(final byte[] octets)
		{
			// Defaults swSign to true.
			return setFinalDocumentHash32(octets, true);
		}

		public static boolean setFinalDocumentHash32(final byte[] octets, final boolean swSign)
		{
			// A hash shorter than 32 bytes returns false before any native call. swSign is sent as
			// an int.
			return octets.length < 32 ? false
				: callSuccessOrFail(n -> n.SetFinalDocumentHash32(octets, F.toInt(swSign)));
		}

		/**
		 Blocking version of setFinalDocumentHash32().
		 */
		public static Optional<SetFinalDocHashResult> setFinalDocumentHash32Blocking(
			final byte[] octets,
			final boolean swSign)
		{
			// A hash shorter than 32 bytes becomes empty before any native call. Otherwise the
			// blocking call's result pointer is decoded into a SetFinalDocHashResult and freed.
			return Optional.ofNullable((octets.length < 32) ? null : octets)
				.flatMap(hash -> callPointer(n -> n.SetFinalDocumentHash32Blocking(hash, F.toInt(swSign))))
				.flatMap(Marshal::getSetFinalDocHashResultAndFree);
		}

		public static boolean setFinalDocumentHash32Async(
			final byte[] octets,
			final boolean swSign,
			final SetFinalDocHashCallback callback)
		{
			// The wrapper is stored before the length check, so even a short hash replaces the
			// previously held wrapper although nothing is sent.
			setFinalDocHashCallback = resultPointer -> callback.call(Marshal.getSetFinalDocHashResult(resultPointer));
			return (octets.length < 32)
				? false
				: callSuccessOrFail(n -> n.SetFinalDocumentHash32Async(
					octets,
					F.toInt(swSign),
					setFinalDocHashCallback));
		}

		public interface SetFinalDocHashCallback extends com.sun.jna.Callback
		{
			void call(SetFinalDocHashResult result);
		}

		/**
		 Native counterpart of SetFinalDocHashCallback handed to the library.
		 */
		private interface NativeSetFinalDocHashCallback extends com.sun.jna.Callback
		{
			void call(Pointer result);
		}

		/**
		 * Carries whether a pad button was clicked and which kind it was, as decoded from the
		 * native result.
		 */
		public static class SetFinalDocHashResult
		{
			public final boolean buttonClicked;
			public final Button.Kind buttonKind;

			private SetFinalDocHashResult(final boolean buttonClicked, final Button.Kind buttonKind)
			{
				this.buttonClicked = buttonClicked;
				this.buttonKind = buttonKind;
			}

			static SetFinalDocHashResult of(final boolean buttonClicked, final Button.Kind buttonKind)
			{
				return new SetFinalDocHashResult(buttonClicked, buttonKind);
			}
		}

		public static Optional<X509Certificate> getSignatureCertificate()
		{
			return getSignatureCertificate(true);
		}

		public static Optional<X509Certificate> getSignatureCertificate(final boolean swSign)
		{
			final byte[] cert = getSignatureCertificateRaw(swSign);

			// An empty raw certificate gives empty without decoding. Otherwise Marshal decodes the
			// X.509 bytes.
			return (0 < cert.length) ? Marshal.decodeX509Certificate(cert) : Optional.empty();
		}

		/**
		 * Returns the raw certificate octets. The swSign flag is sent as an int.
		 */
		public static byte[] getSignatureCertificateRaw(final boolean swSign)
		{
			return callOctets(n -> n.GetSignatureCertificate(F.toInt(swSign)));
		}

		public static Optional<String> getBioData()
		{
			// Format 0 is BioDataFormat.Text's ordinal, so this equals
			// getBioData(BioDataFormat.Text).
			return callCharString(n -> n.GetBioData(0));
		}

		public static Optional<String> getBioData(final BioDataFormat bioDataFormat)
		{
			return callCharString(n -> n.GetBioData(bioDataFormat.ordinal()));
		}

		/**
		 * The ordinal is the native format number: Text 0, then the sequence format 1.
		 */
		public enum BioDataFormat
		{
			Text,
			Base64EncodedNaturaSignV2Sequence
		}

		public static Optional<String> getNotaryInfo()
		{
			return callCharString(n -> n.GetSignatureNotaryInfo());
		}

		public static byte[] getNotaryKey()
		{
			return callOctets(n -> n.GetSignaturePublicNotaryKey());
		}

		public static Optional<Instant> getRtcTime()
		{
			// Non-positive times give empty. A positive value is taken as milliseconds since the
			// epoch, so 1000 becomes one second after it.
			return n()
				.map(n -> n.GetSignatureRtcTime())
				.flatMap(time -> Optional.ofNullable(0 < time ? time : null))
				.map(Instant::ofEpochMilli);
		}

		public final static class RealTimeDecryption
		{
			private RealTimeDecryption()
			{

			}

			public static boolean setKeyFromPem(final Path pemPath)
			{
				return callSuccessOrFail(n -> n.SetKeyForRealTimeDecryptionFromPemPath(Marshal.toCharString(pemPath)));
			}
		}

		public final static class SignKey
		{
			private SignKey()
			{

			}

			public static boolean setFromPem(final Path pemPath)
			{
				return callSuccessOrFail(n -> n.SetSignKeyFromPemPath(Marshal.toCharString(pemPath)));
			}

			public static boolean setFromPkcs12(final Path pkcs12Path, final String password)
			{
				// Both the path and the password are converted with Marshal.toCharString.
				return callSuccessOrFail(n -> n.SetSignCertFromPkcs12Path(
					Marshal.toCharString(pkcs12Path),
					Marshal.toCharString(password)));
			}

			public static boolean setFromStore(final String commonName)
			{
				return callSuccessOrFail(n -> n.SetSignCertFromStore(Marshal.toCharString(commonName)));
			}

			public static boolean setDefault()
			{
				return callSuccessOrFail(n -> n.SetSignCertToDefault());
			}
		}

		public static Optional<String> getCryptoIdInfo()
		{
			return callCharString(n -> n.GetDeviceCryptoIdInfo());
		}

		public static List<CryptoId> getCryptoIds()
		{
			// A missing list pointer yields a fresh empty list. Otherwise elements are built as in
			// FileSystem.getFileInfos.
			final Optional<Pointer> head = callPointer(n -> n.GetDeviceCryptoIds());

			return head.isPresent() ? getCryptoIdArray(head.get()) : new ArrayList<>();
		}

		private static List<CryptoId> getCryptoIdArray(final Pointer head)
		{
			return Marshal.getNativeArrayElements(head, p -> CryptoId.of(head, p));
		}

		public static boolean setCryptoId(final CryptoId cryptoId)
		{
			// The element's handle is what identifies the chosen id to the native side.
			return callSuccessOrFail(n -> n.SetDeviceCryptoId(cryptoId.handle));
		}

		public final static class CryptoId extends Marshal.NativeArrayElement
		{
			private CryptoId(final Pointer head, final Pointer handle)
			{
				super(head, handle);
			}

			static CryptoId of(final Pointer head, final Pointer handle)
			{
				return new CryptoId(head, handle);
			}

			public Optional<Integer> getPadCertLength()
			{
				// Only a positive length is returned, so 0 or a negative status gives empty.
				final int length = DeviceApi.call(n -> n.GetCryptoIdPadCertLength(handle));
				return (0 < length) ? Optional.of(length) : Optional.empty();
			}

			public Optional<Integer> getPadNotaryLength()
			{
				final int length = DeviceApi.call(n -> n.GetCryptoIdPadNotaryLength(handle));
				return (0 < length) ? Optional.of(length) : Optional.empty();
			}

			public Optional<String> getDescription()
			{
				return callCharString(n -> n.GetCryptoIdDescription(handle));
			}
		}

		public static List<byte[]> getNotaryKeys()
		{
			// The native sequence is decoded into separate octet arrays and freed. When no pointer
			// is returned, the result is a new empty list.
			return callPointer(n -> n.GetDeviceNotaryKeys())
				.map(Marshal::getLengthPrefixedOctetsSeqAndFree)
				.orElse(new ArrayList<>());
		}
	}

	public final static class Button
	{
		/**
		 * Holds the current button wrapper, replaced by setCallback and kept reachable while
		 * registered.
		 */
		private static NativeCallback natCallback;

		private Button()
		{

		}

		public final static class Event
		{
			public final Kind kind;

			private Event(final Kind kind)
			{
				this.kind = kind;
			}

			private static Optional<Event> of(final Pointer p)
			{
				// Reads the kind int at offset 0 and resolves it against Kind ordinals through
				// F.parseEnum. When no kind results, no event is delivered.
				final int intKind = p.getInt(0);
				return
					F.parseEnum(Kind.class, kind -> kind.ordinal(), intKind).map(theKind -> new Event(theKind));
			}
		}

		/**
		 The callback provided is called when a pad button has been pressed.
		 */
		public static boolean setCallback(final Callback callback)
		{
			// The NativeCallback named here is Button's nested type, whose call takes an event
			// pointer.
			natCallback = eventPointer -> Event.of(eventPointer).ifPresent(callback::call);
			return callSuccessOrFail(n -> n.SetButtonCallback(natCallback));
		}

		/**
		 * All configs come from one native array and share its head pointer, which set() sends
		 * back to the device.
		 */
		public final static class Bar
		{
			public final List<Config> configs;
			public final Mode mode;

			private Bar(final List<Config> buttonConfigs, final Mode mode)
			{
				this.configs = buttonConfigs;
				this.mode = mode;
			}

			private static Optional<Bar> of(final List<Config> buttonConfigs, final Mode mode)
			{
				// An empty config list gives no bar, so every Bar has at least one config.
				return Optional.ofNullable(0 < buttonConfigs.size() ? new Bar(buttonConfigs, mode) : null);
			}

			public static Optional<Bar> get()
			{
				// StandardSign gives the Signature bar, DocumentView the DocView bar and
				// DocumentSign the DocSign bar. Any other device mode gives no bar.
				return getMode().flatMap(theMode -> of(getButtonConfigs(), theMode));
			}

			/**
			 * Reads the device state afresh on each call, so it gives empty when the state or its
			 * mode cannot be read.
			 */
			static Optional<Mode> getMode()
			{
				return Device.State.getMode()
					.flatMap(devMode -> Optional.ofNullable(
						devMode == Device.Mode.StandardSign ? Mode.Signature :
						devMode == Device.Mode.DocumentView ? Mode.DocView :
						devMode == Device.Mode.DocumentSign ? Mode.DocSign :
						null));
			}

			public static Optional<Bar> get(final Mode buttonMode)
			{
				// Uses the given mode directly, without checking the device's current mode.
				return of(getButtonConfigs(buttonMode), buttonMode);
			}

			private static List<Config> getButtonConfigs(final Mode buttonMode)
			{
				// Elements whose kind cannot be read are dropped, because Config.of returns empty
				// for them.
				return callLengthPrefixedOpt(
					n -> n.GetButtonConfigsInMode(buttonMode.value),
					(head, handle) -> Config.of(head, handle));
			}

			private static List<Config> getButtonConfigs()
			{
				return callLengthPrefixedOpt(n -> n.GetButtonConfigs(), (head, handle) -> Config.of(head, handle));
			}

			public boolean set()
			{
				return set(false);
			}

			public boolean set(final boolean persist)
			{
				// Sends the shared head of the first config along with persist as an int. With no
				// configs, the result is true without a native call.
				return getHead()
					.map(head -> callSuccessOrFail(n -> n.SetButtonConfigs(head, F.toInt(persist))))
					.orElse(true);
			}

			private Optional<Pointer> getHead()
			{
				return configs.stream()
					.findFirst()
					.map(c -> c.head);
			}

			/**
			 * These carry explicit native numbers rather than ordinals, because the values skip
			 * numbers (0, 5, 6). Only the value field is sent.
			 */
			public enum Mode
			{
				/**
				 Standard signature mode.
				 */
				Signature(0),
				/**
				 Document view mode.
				 */
				DocView(5),
				/**
				 Document sign mode.
				 */
				DocSign(6);

				private final int value;

				private Mode(final int value)
				{
					this.value = value;
				}
			}
		}

		/**
		 * head identifies the whole native array and is used when writing configs back, while
		 * handle addresses this one element for the getters and setters.
		 */
		public final static class Config
		{
			private final Pointer head;
			private final Pointer handle;
			public final Kind kind;

			private Config(final Pointer head, final Pointer handle, final Kind kind)
			{
				this.head = head;
				this.handle = handle;
				this.kind = kind;
			}

			private static Config of(final Pointer head, final Pointer handle, final Kind kind)
			{
				return new Config(head, handle, kind);
			}

			private static Optional<Config> of(final Pointer head, final Pointer handle)
			{
				// A config whose kind cannot be read or is out of range is not created.
				return getKind(handle).map(kind -> of(head, handle, kind));
			}

			private static Optional<Kind> getKind(final Pointer handle)
			{
				return n()
					.map(n -> n.GetButtonConfigKind(handle))
					.flatMap(kind -> parseKind(kind));
			}

			public Optional<Color> getColor()
			{
				return n()
					.map(n -> n.GetButtonConfigColor(handle))
					.map(F::fromArgb);
			}

			public boolean setColor(final Color color)
			{
				return callSuccessOrFail(n -> n.SetButtonConfigColor(handle, F.toArgb(color)));
			}

			public Optional<Boolean> getEnabled()
			{
				return callBool(n -> n.GetButtonConfigEnabled(handle));
			}

			public boolean setEnabled(final boolean enabled)
			{
				return callSuccessOrFail(n -> n.SetButtonConfigEnabled(handle, F.toInt(enabled)));
			}

			public Optional<Boolean> getVisible()
			{
				return callBool(n -> n.GetButtonConfigVisible(handle));
			}

			public boolean setVisible(final boolean visible)
			{
				return callSuccessOrFail(n -> n.SetButtonConfigVisible(handle, F.toInt(visible)));
			}

			/**
			 * Accepts only 0 to 10, the Kind ordinals. 3 gives Prev, while 11 and -1 give empty.
			 */
			static Optional<Kind> parseKind(final int kind)
			{
				Kind[] kinds = Kind.values();
				return Optional.ofNullable(
					0 <= kind && kind < kinds.length ? kinds[kind] : null
				);
			}
		}

		/**
		 * Ordinals are the native kind numbers shared by button events and configs, from Unknown
		 * at 0 to Rotate90 at 10.
		 */
		public enum Kind
		{
			Unknown,
			Rotate,
			Next,
			Prev,
			Ok,
			Repeat,
			Cancel,
			ZoomIn,
			ZoomOut,
			StartSignature,
			Rotate90
		}

		public interface Callback
		{
			void call(Event event);
		}

		/**
		 Native counterpart of Callback handed to the library.
		 */
		private interface NativeCallback extends com.sun.jna.Callback
		{
			void call(Pointer eventPointer);
		}
	}

	public static final class PromoScreen
	{
		private PromoScreen()
		{

		}

		public static boolean set(
			final Path path,
			final Number number,
			final Device.Orientation orientation,
			final Time screenTime)
		{
			// The number and time were clamped when they were built, and the orientation is sent
			// as its ordinal.
			return callSuccessOrFail(n -> n.SetPromoScreenFromPath(
				Marshal.toCharString(path),
				number.number,
				orientation.ordinal(),
				screenTime.time));
		}

		/**
		 Deletes the promo screen with the given number in every orientation; true if any deletion succeeded.
		 */
		public static boolean delete(final Number number)
		{
			// The stream's reduce consumes every element, so all four orientations are tried even
			// after one succeeds.
			return Arrays
				.asList(Device.Orientation.values())
				.stream()
				.map(orientation -> delete(number, orientation))
				.reduce(false, Boolean::logicalOr);
		}

		public static boolean delete(final Number number, final Device.Orientation orientation)
		{
			return callSuccessOrFail(n -> n.DeletePromoScreen(number.number, orientation.ordinal()));
		}

		public final static class Number
		{
			private final int number;

			private Number(final int number)
			{
				this.number = number;
			}

			public static Number of(final int number)
			{
				// Clamped into 1 to 10, so 0 becomes 1 and 15 becomes 10.
				return new Number(Math.min(10, Math.max(1, number)));
			}
		}

		public final static class Time
		{
			private final int time;

			private Time(final int time)
			{
				this.time = time;
			}

			public static Time of(final int seconds)
			{
				// Clamped into 1 to 1200000, so -3 becomes 1.
				return new Time(Math.min(1200000, Math.max(1, seconds)));
			}
		}
	}

	public static boolean resetDevice()
	{
		return callSuccessOrFail(n -> n.ResetDevice());
	}

	public final static class ContinuousScroll
	{
		/**
		 * Holds the current scroll wrapper and is typed by the nested NativeCallback, which
		 * receives an event pointer.
		 */
		static NativeCallback natCallback;

		private ContinuousScroll()
		{

		}

		public static boolean setCallback(final Callback callback)
		{
			natCallback = eventPointer -> Event.of(eventPointer).ifPresent(callback::call);
			return callSuccessOrFail(n -> n.SetContinuousScrollCallback(natCallback));
		}

		public final static class Event
		{
			public final boolean isPageNumber;
			public final int number;

			private Event(final boolean isPageNumber, final int number)
			{
				this.isPageNumber = isPageNumber;
				this.number = number;
			}

			private static Optional<Event> of(final Pointer p)
			{
				// The first int becomes the boolean through F.toBool, and the second, at offset 4,
				// is the number. The pointer is freed before the event is built, so a pointer
				// whose boolean cannot be resolved is still released.
				Optional<Boolean> maybeIsPage = F.toBool(p.getInt(0));
				final int number = p.getInt(4);

				free(p);

				return maybeIsPage.map(isPage -> new Event(isPage, number));
			}
		}

		/**
		 * Immutable settings for continuous-scroll mode. Each with method returns a copy with one
		 * field changed.
		 */
		public final static class Start
		{
			private final int numberOfPages;
			private final int numberOfTiles;
			private final int startTileNumber;
			private final int startTileOffset;
			private final String buttonText;
			private final int tileWidth;
			private final int tileHeight;

			public boolean start()
			{
				// All seven fields are sent in one call, and the button text is converted to a
				// char string.
				return callSuccessOrFail(n -> n.SetContinuousScrollMode(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					Marshal.toCharString(buttonText),
					tileWidth,
					tileHeight));
			}

			private Start(
				final int numberOfPages,
				final int numberOfTiles,
				final int startTileNumber,
				final int startTileOffset,
				final String buttonText,
				final int tileWidth,
				final int tileHeight)
			{
				this.numberOfPages = numberOfPages;
				this.numberOfTiles = numberOfTiles;
				this.startTileNumber = startTileNumber;
				this.startTileOffset = startTileOffset;
				this.buttonText = buttonText;
				this.tileWidth = tileWidth;
				this.tileHeight = tileHeight;
			}

			private static Start of(
				final int numberOfPages,
				final int numberOfTiles,
				final int startTileNumber,
				final int startTileOffset,
				final String buttonText,
				final int tileWidth,
				final int tileHeight)
			{
				return new Start(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}

			public static Start withPages(final int numberOfPages)
			{
				// Tiles default to the page count, start tile and offset to 0, and button text to
				// empty, with tiles sized 992 by 702.
				return of(numberOfPages, numberOfPages, 0, 0, "", 992, 702);
			}

			public Start withNumberOfTiles(final int numberOfTiles)
			{
				return of(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}

			public Start withStartTileNumber(final int startTileNumber)
			{
				return of(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}

			public Start withStartTileOffset(final int startTileOffset)
			{
				return of(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}

			public Start withButtonText(final String buttonText)
			{
				return of(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}

			public Start withTileHeight(final int tileHeight)
			{
				return of(
					numberOfPages,
					numberOfTiles,
					startTileNumber,
					startTileOffset,
					buttonText,
					tileWidth,
					tileHeight);
			}
		}

		/**
		 Sets the current tile number together with the number of tiles and the offset taken from start.
		 */
		public static boolean setTileNumber(final int tileNumber, final Start start)
		{
			// Takes only the tile count and start offset from start. Its other settings are not
			// sent.
			return setTileNumber(tileNumber, start.numberOfTiles, start.startTileOffset);
		}

		/**
		 Sets the current tile number together with the number of tiles and the offset.
		 */
		public static boolean setTileNumber(final int tileNumber, final int numberOfTiles, final int offset)
		{
			return callSuccessOrFail(n -> n.SetContinuousScrollTileNumber(tileNumber, numberOfTiles, offset));
		}

		public static boolean setTile(
			final BufferedImage image,
			final int tileNumber,
			final int pageNumber,
			final int numberOfTiles)
		{
			// The image goes as a length-prefixed buffer. When marshalling produces nothing, false
			// is returned without a native call.
			return Marshal.toLengthPrefixedImage(image)
				.map(p -> callSuccessOrFail(n -> n.SetContinuousScrollTile(p, tileNumber, pageNumber, numberOfTiles)))
				.orElse(false);
		}

		public static boolean setTile(
			final Path path,
			final int tileNumber,
			final int pageNumber,
			final int numberOfTiles)
		{
			return callSuccessOrFail(n -> n.SetContinuousScrollTileFromPath(
				Marshal.toCharString(path),
				tileNumber,
				pageNumber,
				numberOfTiles));
		}

		public interface Callback
		{
			void call(Event event);
		}

		/**
		 Native counterpart of Callback handed to the library.
		 */
		interface NativeCallback extends com.sun.jna.Callback
		{
			void call(Pointer eventPointer);
		}
	}

	public static boolean setAdminKeyToUnlockDevice(final String key)
	{
		return callSuccessOrFail(n -> n.SetAdminKeyToUnlockDevice(Marshal.toCharString(key)));
	}

	/**
	 * Every helper below calls n(), so any public method may trigger the first library load.
	 */
	private static void callProcedure(final Consumer<NativeDeviceApi> procedure)
	{
		Call.callProcedure(n(), procedure);
	}

	private static byte[] callOctets(final Function<NativeDeviceApi, Pointer> func)
	{
		return Call.callOctets(n(), func);
	}

	private static int call(final Function<NativeDeviceApi, Integer> func)
	{
		return Call.call(n(), func);
	}

	private static boolean callSuccessOrFail(final Function<NativeDeviceApi, Integer> func)
	{
		// When Call.callSuccess yields nothing, the result is false, so an absent library reads as
		// failure.
		return Call.callSuccess(n(), func).orElse(false);
	}

	private static Optional<String> callCharString(final Function<NativeDeviceApi, Pointer> func)
	{
		return Call.callCharString(n(), func);
	}

	private static Optional<Pointer> callPointer(final Function<NativeDeviceApi, Pointer> func)
	{
		return Call.callPointer(n(), func);
	}

	private static Optional<BufferedImage> callImage(final Function<NativeDeviceApi, Pointer> func)
	{
		return Call.callImage(n(), func);
	}

	private static Optional<Boolean> callBool(final Function<NativeDeviceApi, Integer> func)
	{
		return Call.callBool(n(), func);
	}

	private static <R> List<R> callLengthPrefixed(
		final Function<NativeDeviceApi, Pointer> natFunc,
		final BiFunction<Pointer, Pointer, R> headHandleFunc)
	{
		return Call.callLengthPrefixed(n(), natFunc, headHandleFunc);
	}

	private static <R> List<R> callLengthPrefixedOpt(
		final Function<NativeDeviceApi, Pointer> natFunc,
		final BiFunction<Pointer, Pointer, Optional<R>> headHandleFunc)
	{
		return Call.callLengthPrefixedOpt(n(), natFunc, headHandleFunc);
	}

	/**
	 Reads the int at the field's ordinal slot of the returned native struct and frees the struct.
	 */
	private static <T extends Enum<T>> Optional<Integer> callStruct(
		final Function<NativeDeviceApi, Pointer> get,
		final Enum<T> field)
	{
		return callPointer(get)
			.map(p ->
			{
				// The field's ordinal picks a 4-byte slot. Brightness at ordinal 12 is read at
				// offset 48.
				final int offset = Integer.BYTES * field.ordinal();
				final int ret = p.getInt(offset);

				// The value has already been copied into ret, so freeing the struct here does not
				// affect the result.
				free(p);

				return ret;
			});
	}

	/**
	 * JNA binds each method to the native export of the same name. String arguments go as byte
	 * arrays, and returned Pointers refer to native memory that is later released through Free or
	 * the Marshal decoders.
	 */
	interface NativeDeviceApi extends Library
	{
		void preload_runtime();

		int set_failure_callback(com.sun.jna.Callback callback);

		int CalibrateSensor();

		/**
		 * Overloaded with a long variant below, so a native buffer can be released by Pointer or
		 * by raw address.
		 */
		int Free(Pointer p);

		int Free(long p);

		int FreeAll();

		int GetLastSigError();

		Pointer GetHello();

		Pointer Echo(byte[] text);

		Pointer EnumerateDevices();

		Pointer EnumerateDevicesFilter(int filter);

		Pointer DeviceSearch(int filter);

		int CheckConnectedDevice(byte[] deviceName);

		int SetDevice(byte[] deviceName);

		int StopSignatureCapture();

		int StartSignatureMode(int signatureMode);

		int SetDisconnectCallback(NativeCallback callback);

		int SetSignStartedCallback(NativeCallback callback);

		int SetSignFinishedCallback(NativeCallback callback);

		int SetSignImageChangedCallback(NativeCallback callback);

		int GetSignImageChangedMillisecondsThrottle();

		int SetSignImageChangedMillisecondsThrottle(int intervalInMilliseconds);

		Pointer GetSignatureImage(int width, int height);

		/**
		 Returns an in-memory PNG byte array.
		 */
		Pointer GetSignatureImageAsPng(int width, int height);

		int SetPreliminaryDocumentHash32(byte[] octets);

		Pointer GetEncryptedAesKey();

		Pointer GetSignatureCertificate(int swSign);

		int SetFinalDocumentHash32(byte[] octets, int swSign);

		int SetFinalDocumentHash32Async(byte[] octets, int swSign, Crypto.NativeSetFinalDocHashCallback callback);

		Pointer SetFinalDocumentHash32Blocking(byte[] octets, int swSign);

		Pointer GetSignedDocumentHash();

		Pointer GetBioData(int format);

		int SetDriverXmlCertificateFromPath(byte[] path);

		int SetCustomerLogoMode();

		int Subtract(int a, int b);

		int ClearLcd();

		int SetSignText(byte[] text, int fontSize);

		int SetSignatureRectangleStandard();

		int SetSignatureRectangle(int x, int y, int width, int height);

		int SetSignatureRectangleAndScrolling(
			int x,
			int y,
			int width,
			int height,
			int sCol,
			int sRow,
			int sOption,
			int sCorr);

		int SetSignatureRectangleWindow(int x, int y, int width, int height, WinDef.HWND window);

		int SetSignBackground(Pointer image);

		int SetSignBackgroundAndPageNumber(Pointer image, int currentPage, int totalPages);

		int SetDocumentViewing(Pointer image, int pageNumber, int numberOfPages);

		int SetDocumentViewingFromPath(byte[] path, int pageNumber, int numberOfPages);

		int ConvertImageToSoi(byte[] pathToImage, byte[] pathToSoi);

		int ConvertSoiToImage(byte[] pathToSoi, byte[] pathToImage);

		Pointer GetFileInfos();

		Pointer GetFileInfoName(Pointer handle);

		int GetFileInfoSize(Pointer handle);

		int DeleteFile(Pointer handle);

		int CopyFileFromDevice(byte[] name, byte[] path);

		int CopyFileToDevice(byte[] path, byte[] deviceFileName);

		int RenameFileOnDevice(byte[] oldFileName, byte[] newFileName);

		int SDialogClearDisplay(int behaviour);

		int SDialogSetFontFromPath(byte[] fontPath, int loadOption);

		int SDialogSetImage(Pointer image, int column, int row, int whichBuffer);

		int SDialogSetMode();

		int SDialogSetImageFromPath(Pointer image, int column, int row, int whichBuffer, int loadOption);

		int SDialogSetText(byte[] text, int column, int row, int foreColor, int backColor);

		int SDialogUpdateDisplay(int behaviour);

		int SetPenCallback(SDialog.NativePenCallback callback);

		Pointer DecryptAesKeyWithPemPath(
			Pointer encryptedAesKey,
			Pointer preliminaryDocumentHash,
			byte[] pemPath);

		Pointer DecryptBioText32(byte[] bioText, byte[] aesKey);

		Pointer GetButtonConfigs();

		Pointer GetButtonConfigsInMode(int buttonConfigsMode);

		int GetButtonConfigColor(Pointer buttonConfig);

		int GetButtonConfigEnabled(Pointer buttonConfig);

		int GetButtonConfigKind(Pointer buttonConfig);

		int GetButtonConfigVisible(Pointer buttonConfig);

		int SetButtonConfigColor(Pointer buttonConfig, int color);

		int SetButtonConfigEnabled(Pointer buttonConfig, int enabled);

		int SetButtonConfigs(Pointer buttonConfig, int saveFields);

		int SetButtonConfigVisible(Pointer buttonConfig, int visible);

		Pointer GetDeviceState();

		int SetDriverLicenseString(byte[] driverLicense);

		Pointer GetSignatureNotaryInfo();

		Pointer GetSignaturePublicNotaryKey();

		/**
		 * Returned as a long, and getRtcTime reads it as epoch milliseconds.
		 */
		long GetSignatureRtcTime();

		int SetPromoScreenFromPath(byte[] path, int screenNumber, int orientation, int screenTime);

		int DeletePromoScreen(int screenNumber, int orientation);

		int ResetDevice();

		int SetContinuousScrollCallback(ContinuousScroll.NativeCallback callback);

		int SetContinuousScrollMode(
			int numberOfPages,
			int numberOfTiles,
			int startTileNumber,
			int startTileOffset,
			byte[] buttonText,
			int tileWidth,
			int tileHeight);

		int SetContinuousScrollTileNumber(int tileNumber, int numberOfTiles, int offset);

		int SetContinuousScrollTile(Pointer image, int tileNumber, int pageNumber, int numberOfTiles);

		int SetContinuousScrollTileFromPath(byte[] path, int tileNumber, int pageNumber, int numberOfTiles);

		int SetButtonCallback(Button.NativeCallback callback);

		int SetAdminKeyToUnlockDevice(byte[] adminKey);

		int GetSignFinishedIsEnabled();

		int SetSignFinishedIsEnabled(int enabled);

		int GetSignFinishedMillisecondsTimeout();

		int SetSignFinishedMillisecondsTimeout(int timeoutInMilliseconds);

		int SetKeyForRealTimeDecryptionFromPemPath(byte[] pemPath);

		int SetSignKeyFromPemPath(byte[] pemKeyPath);

		int SetSignCertFromPkcs12Path(byte[] pkcs12Path, byte[] password);

		int SetSignCertFromStore(byte[] commonName);

		int SetSignCertToDefault();

		int GetSignatureImageAlignment();

		int SetSignatureImageAlignment(int alignmentMask);

		int GetSignatureImageBackgroundColor();

		int SetSignatureImageBackgroundColor(int color);

		int GetSignatureImageLineColor();

		int SetSignatureImageLineColor(int color);

		double GetSignatureImageLineWidth();

		int SetSignatureImageLineWidth(double lineWidth);

		int GetSignatureImageResizeOption();

		int SetSignatureImageResizeOption(int useMask);

		int SetDeviceBrightness(int brightness);

		int SetDeviceDisplayOrientation(int orientation);

		Pointer GetDeviceCryptoIdInfo();

		Pointer GetDeviceCryptoIds();

		int SetDeviceCryptoId(Pointer cryptoId);

		Pointer GetCryptoIdDescription(Pointer cryptoId);

		int GetCryptoIdPadCertLength(Pointer cryptoId);

		int GetCryptoIdPadNotaryLength(Pointer cryptoId);

		Pointer GetDeviceNotaryKeys();

		int GetDeviceDisplayHeight();

		double GetDeviceDisplayHeightInMillimeters();

		int GetDeviceDisplayHeightSansButtonBar();

		Pointer GetDeviceDisplaySize();

		Pointer GetDeviceDisplaySizeSansBar();

		int GetDeviceDisplayWidth();

		double GetDeviceDisplayWidthInMillimeters();

		int GetDeviceDisplayWidthSansButtonBar();

		Pointer GetDeviceFeatures();

		Pointer GetDeviceFirmwareVersion();

		int GetDeviceFreeRamSize();

		Pointer GetDevicePixelSize();

		int GetDeviceProductId();

		Pointer GetDeviceProductName();

		Pointer GetDeviceSerialNumber();

		int GetDeviceTouchHeight();

		int GetDeviceTouchWidth();

		int GetDeviceVendorId();

		Pointer GetDeviceVendorName();

		Pointer GetDriverXmlCertificate();

		int SetCommunicationType(int communicationType, byte[] address, int port);
	}

	/**
	 * Public callback shape. setFailureCallback wraps it in a NativeFailureCallback before handing
	 * it to the library.
	 */
	public interface FailureCallback
	{
		void call(final int failureType, final int errorCode);
	}

	/**
	 Native counterpart of FailureCallback handed to the library.
	 */
	private interface NativeFailureCallback extends com.sun.jna.Callback
	{
		void call(int failureType, int errorCode);
	}

	/**
	 Native callback without arguments handed to the library.
	 */
	private interface NativeCallback extends com.sun.jna.Callback
	{
		void call();
	}
}

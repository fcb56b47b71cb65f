/*
 * Test-only application: Robolectric uses a class named Test<application class> in the
 * application's package in place of the manifest's AppApplication, for every test. It is
 * AppApplication itself, plus the start of the public-address service stand-in
 * (PublicInetService) that the settings dialogs' public IP check reaches.
 */
package kr.co.tordevex.myphonecctv;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

public class TestAppApplication extends AppApplication {
	static {
		PublicInetService.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// FileProvider keeps its roots in a static cache; each test has new data folders.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
}

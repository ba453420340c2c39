/*
 * Robolectric tests of iCertClient: one fetches certificates from a local CertService and checks
 * which cases reach the DN callback and what files land under the external-storage USER folder.
 * The other checks that deleting by DN stays inside USER. The one-element got array lets the
 * lambda store the callback's DN, which idle() then polls.
 */
package com.example.icertmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import certservice.CertService;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class iCertClientTest
{
	private final File user = new File(Environment.getExternalStorageDirectory(), "NPKI/SignKorea/USER");
	private final String[] got = new String[1];

	@Test
	public void fetchStoresKnownEmployeesCertificateOnly() throws Exception
	{
		File store = Files.createTempDirectory("store").toFile(), dn = new File(store, "1001/cn=Kim,ou=Dev");
		dn.mkdirs();
		Files.write(new File(dn, "signCert.der").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(dn, "signPri.key").toPath(), new byte[] {4, 5});
		iCertClient client = new iCertClient();
		int port;
		// Picks a free port and closes it, so the first fetch finds nothing listening and the
		// service can bind the port later.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		client.SetServiceUrl("http://127.0.0.1:" + port + "/CertService.asmx");
		client.SetCertCb(cdn -> got[0] = cdn);
		client.GetCertification("1001");
		idle();
		assertEquals("", got[0]);
		got[0] = null;
		CertService.main(new String[] {"" + port, store.getPath()});
		client.GetCertification("9999");
		idle();
		// The store has no 9999 folder, so the service answers with an empty result, and no
		// callback is expected within idle()'s wait.
		assertNull(got[0]);
		assertFalse(user.exists());
		// Making USER a plain file blocks creation of the DN folder, and that failure should
		// report an empty DN.
		user.getParentFile().mkdirs();
		user.createNewFile();
		client.GetCertification("1001");
		idle();
		assertEquals("", got[0]);
		user.delete();
		got[0] = null;
		client.GetCertification("1001");
		idle();
		assertEquals("cn=Kim,ou=Dev", got[0]);
		assertEquals(got[0], client.gCertDN);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(user, got[0] + "/signCert.der").toPath()));
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(user, got[0] + "/signPri.key").toPath()));
	}

	@Test
	public void deleteRemovesStoredCertificateInsideUserOnly() throws Exception
	{
		// outside resolves to NPKI/SignKorea/x, a sibling of USER reached through "..".
		File dir = new File(user, "cn=Kim"), outside = new File(user, "../x/signCert.der");
		dir.mkdirs();
		outside.getParentFile().mkdirs();
		outside.createNewFile();
		new File(dir, "signCert.der").createNewFile();
		new File(dir, "signPri.key").createNewFile();
		iCertClient client = new iCertClient();
		assertTrue(client.DeleteCertification("cn=Kim"));
		assertFalse(dir.exists());
		assertFalse(client.DeleteCertification("../x"));
		assertTrue(outside.exists());
	}

	private void idle() throws Exception
	{
		// Waits at most 30 × 100 ms, about 3 s, running main-looper tasks each time, and stops as
		// soon as the callback has filled got[0].
		for (int i = 0; i < 30 && got[0] == null; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

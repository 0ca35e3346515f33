package nieto.luis.angulos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: launches the app in Robolectric (which stands in for the phone, its
 * camera and sensors) from the manifest's launcher intent, grants the permissions it asks for as
 * a user would and prints what the screen then shows. Run: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase =
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();

        // The user grants what the app asks for; Android clears the request, then answers.
        String[] pedidos = shadowOf(actividad).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(pedidos);
        ReflectionHelpers.setField(Activity.class, actividad, "mHasCurrentPermissionsRequest", false);
        int[] concedidos = new int[pedidos.length];
        java.util.Arrays.fill(concedidos, PackageManager.PERMISSION_GRANTED);
        actividad.onRequestPermissionsResult(Angulos.REQUEST_ID_MULTIPLE_PERMISSIONS, pedidos, concedidos);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        imprimir(actividad.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) imprimir(grupo.getChildAt(i));
        } else if (vista instanceof TextView) {
            String nombre = vista.getId() == View.NO_ID ? "texto"
                    : vista.getResources().getResourceEntryName(vista.getId());
            System.out.println(nombre + ": " + ((TextView) vista).getText());
        }
    }
}

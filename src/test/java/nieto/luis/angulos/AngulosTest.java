/*
 * Exercises the Angulos activity through its real views, dialogs, touch events, a shadowed camera
 * and a registered fake accelerometer, then checks what the screen, toasts, saved files and
 * started intents show. Before each test, dispositivo fixes the sizes, focus modes and maximum
 * zoom that the camera reports, and points taller at the folder that holds the slope file and the
 * photos. Most tests start through arrancar and then press Comenzar (R.id.button), because the
 * level, zoom and photo need a live camera and sensor. Each helper clicks or answers a dialog and
 * then idles the main looper, so the assertions see the queued UI work already done. The camera is
 * read again by reflection after any step that can reopen it.
 */
package nieto.luis.angulos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Drives Angulos in Robolectric as a user would: its views, dialogs, touch, camera and accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class AngulosTest {

    /**
     * The permissions in the order the activity is expected to request them; the first test
     * compares the requested array against exactly this order.
     */
    private static final String[] PERMISOS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Toast text expected when zoom or photo is pressed before Comenzar has opened the camera.
     */
    private static final String COMENZAR_PRIMERO = "D\u00E9le primero a comenzar";

    /**
     * inclinar tags its readings with this sensor, and hasListener checks whether the activity is
     * currently registered for it.
     */
    private Sensor acelerometro;
    /**
     * Folder where Ini_Talu.dat is read and written and where photos are expected to land.
     */
    private File taller;

    @Before
    public void dispositivo() {
        // The camera as the phone reports it; its parameters outlive a test, so all are set here.
        Camera camara = Camera.open();
        Camera.Parameters p = camara.getParameters();
        p.set("picture-size-values", "320x240,640x480,800x600,4608x2592");
        p.set("preview-size-values", "320x240,640x480,1280x720");
        p.set("focus-mode-values", "auto,continuous-video");
        p.set("max-zoom", "30");
        p.set("zoom", "0");
        camara.setParameters(p);
        camara.release();
        acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Adds the sensor to the shadowed manager so the activity can find it and register for it.
        shadowOf(sensores()).addSensor(acelerometro);
        taller = new File(Environment.getExternalStorageDirectory(), "Taller/Estabili");
    }

    private SensorManager sensores() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Permissions are granted before setup, so startup fills the screen at once; without them, as
     * the first test shows, the size spinner has no adapter until the permission result arrives.
     */
    private Angulos arrancar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISOS);
        Angulos a = Robolectric.buildActivity(Angulos.class).setup().get();
        esperar();
        return a;
    }

    /**
     * Runs every message already queued on the paused main looper; without it, posted UI updates,
     * dialogs and task results would not yet be visible to the assertions.
     */
    private static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        esperar();
    }

    /**
     * Trimmed, so padding around a label's text does not affect comparisons.
     */
    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /**
     * Returns whichever AlertDialog opened last, so call it only after the click that opens the
     * dialog you want.
     */
    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String tituloDialogo() {
        // The dialogs use a custom layout whose title is the R.id.atitu view, not the built-in
        // AlertDialog title.
        return ((TextView) dialogo().findViewById(R.id.atitu)).getText().toString();
    }

    /** Types into the open dialog's field, if given, and presses one of its buttons. */
    private static void responder(String dato, int boton) {
        AlertDialog d = dialogo();
        // A null leaves the field untouched, for dialogs that only ask yes or no.
        if (dato != null) ((EditText) d.findViewById(R.id.adato)).setText(dato);
        d.findViewById(boton).performClick();
        esperar();
    }

    /**
     * Delivers one reading to every accelerometer listener; it reaches the activity only while the
     * activity is registered, after Comenzar and before Parar or the loss of the surface.
     */
    private void inclinar(float x, float y, float z) {
        shadowOf(sensores()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acelerometro).setValues(new float[] {x, y, z}).build());
    }

    private static Camera camara(Angulos a) {
        // Reads the activity's private camara field; reopening the camera replaces that object, so
        // callers read it again rather than keep an old reference.
        return ReflectionHelpers.getField(a, "camara");
    }

    private static void limpiarPeticion(Activity a) {
        // Android clears the request in flight before it hands the answer back.
        ReflectionHelpers.setField(Activity.class, a, "mHasCurrentPermissionsRequest", false);
    }

    /**
     * Writes the file before a launch so startup can read it: horizontal value on the first line,
     * vertical on the second, the same form the dialog test expects the activity to save.
     */
    private void guardarTalud(String contenido) throws Exception {
        taller.mkdirs();
        try (FileWriter w = new FileWriter(new File(taller, "Ini_Talu.dat"))) {
            w.write(contenido);
        }
    }

    // 1. Start and permissions

    @Test
    public void pidePermisosYAlConcederlosPreparaLaPantalla() {
        Angulos a = Robolectric.buildActivity(Angulos.class).setup().get();
        // The grant below reuses exactly what the activity asked for.
        String[] pedidos = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PERMISOS, pedidos);
        // No permissions are held yet, so the picture-size spinner has no adapter.
        assertNull(((Spinner) a.findViewById(R.id.spinner)).getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedidos);
        limpiarPeticion(a);
        // 0 is PackageManager.PERMISSION_GRANTED, given for each of the three permissions.
        a.onRequestPermissionsResult(Angulos.REQUEST_ID_MULTIPLE_PERMISSIONS, pedidos, new int[] {0, 0, 0});
        assertEquals("Permisos concedidos\nRefresco del programa.", ShadowToast.getTextOfLatestToast());
        // Four entries, one per size in picture-size-values.
        assertEquals(4, ((Spinner) a.findViewById(R.id.spinner)).getAdapter().getCount());
    }

    @Test
    public void sinPermisosAvisaYCierra() {
        Angulos a = Robolectric.buildActivity(Angulos.class).setup().get();
        limpiarPeticion(a);
        // -1 is PERMISSION_DENIED, given for each permission.
        a.onRequestPermissionsResult(Angulos.REQUEST_ID_MULTIPLE_PERMISSIONS, PERMISOS, new int[] {-1, -1, -1});
        assertEquals("No puedo trabajar sin permisos", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // 2. Setup

    @Test
    public void alArrancarListaTamanosLeeElTaludYOcultaLosMandos() throws Exception {
        guardarTalud("2.0\n3.0");
        Angulos a = arrancar();
        Spinner fotos = a.findViewById(R.id.spinner);
        assertEquals(4, fotos.getCount());
        // The third size, 800x600, is expected to be selected at start, not the largest one.
        assertEquals("800x600", fotos.getSelectedItem());
        assertEquals("1280x720", ((Spinner) a.findViewById(R.id.spinner2)).getItemAtPosition(2));
        assertEquals("Z: 0/10", texto(a, R.id.textView2));
        // The bracketed angle equals atan(V/H) in whole degrees: atan(3/2) ≈ 56.3, shown as 56.
        assertEquals("Talud: 2.000H:3.000V (56\u00BA)", texto(a, R.id.texttalud));
        // Every control in this list stays hidden until Comenzar is pressed.
        for (int id : new int[] {R.id.button2, R.id.button3, R.id.button4, R.id.spinner, R.id.textView2,
                R.id.checkBox, R.id.texttalud, R.id.nobutton}) {
            assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void ficheroDeTaludAusenteOCortoDejaLoLeido() throws Exception {
        // With no slope file present, the defaults 2 and 3 are expected.
        Angulos a = arrancar();
        assertEquals(2, a.hh, 0);
        assertEquals(3, a.vv, 0);

        guardarTalud("1.5");
        // With a single number, H is taken from the file, V keeps its default of 3, and the slope
        // label stays empty.
        a = arrancar();
        assertEquals(1.5, a.hh, 0);
        assertEquals(3, a.vv, 0);
        assertEquals("", texto(a, R.id.texttalud));
    }

    // 3. Comenzar / Parar

    @Test
    public void comenzarAbreLaCamaraYPararLaSuelta() {
        Angulos a = arrancar();
        // R.id.button is Comenzar.
        pulsar(a, R.id.button);
        Camera camara = camara(a);
        Camera.Parameters p = camara.getParameters();
        // The 800x600 picture is paired with a 640-wide preview, the same 4:3 shape as the
        // picture.
        assertEquals(800, p.getPictureSize().width);
        assertEquals(640, p.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, p.getFocusMode());
        assertTrue(shadowOf(camara).isPreviewing());
        assertTrue(shadowOf(sensores()).hasListener(a, acelerometro));
        ViewGroup.LayoutParams vista = a.findViewById(R.id.camara).getLayoutParams();
        // The preview view is sized to 4:3, so width/height = 4/3.
        assertEquals(4 * vista.height, 3 * vista.width);
        assertEquals(View.VISIBLE, a.findViewById(R.id.button2).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button).getVisibility());

        // Leaving the app destroys the preview surface, and coming back creates it again.
        SurfaceView superficie = a.findViewById(R.id.camara);
        // Takes the first callback registered on the fake holder and calls it directly, standing
        // in for the system's surface events.
        SurfaceHolder.Callback avisos = shadowOf(superficie).getFakeSurfaceHolder().getCallbacks().iterator().next();
        avisos.surfaceDestroyed(superficie.getHolder());
        // Losing the surface releases the camera and unregisters the accelerometer.
        assertTrue(shadowOf(camara).isReleased());
        assertFalse(shadowOf(sensores()).hasListener(a, acelerometro));
        avisos.surfaceCreated(superficie.getHolder());
        // Read again, because surfaceCreated opens a new camera object.
        camara = camara(a);
        assertTrue(shadowOf(camara).isPreviewing());

        // R.id.nobutton is Parar; it releases the reopened camera.
        pulsar(a, R.id.nobutton);
        assertTrue(shadowOf(camara).isReleased());
        assertFalse(shadowOf(sensores()).hasListener(a, acelerometro));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button2).getVisibility());
    }

    // 4. Live level

    @Test
    public void cadaLecturaRedibujaElNivel() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        Drawable antes = ((ImageView) a.findViewById(R.id.imageView)).getDrawable();
        inclinar(8f, 1f, 5f);
        BitmapDrawable ahora = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable();
        // Compared by reference, since each reading is expected to set a new drawable.
        assertTrue(ahora != antes);
        assertEquals("31\u00BA", texto(a, R.id.textveti));
        assertTrue(((ImageView) a.findViewById(R.id.imageView3)).getDrawable() != null);
    }

    // 5. Slope by dialogs

    @Test
    public void taludPorDialogosSeGuardaYSeReleeAlArrancar() throws Exception {
        Angulos a = arrancar();
        pulsar(a, R.id.botontalud);
        // Two dialogs in a row: the vertical one opens only after the horizontal one is answered
        // with aboton3.
        assertEquals("Cambia talud: Par\u00E1metro horizontal", tituloDialogo());
        // A comma decimal is accepted and read as 1.5.
        responder("1,5", R.id.aboton3);
        assertEquals("Cambia talud: Par\u00E1metro vertical", tituloDialogo());
        responder("2", R.id.aboton3);
        // atan(2/1.5) ≈ 53.1, shown as 53.
        assertEquals("Talud: 1.500H:2.000V (53\u00BA)", texto(a, R.id.texttalud));
        // Saved with decimal points, in the two-line form that guardarTalud also writes.
        assertEquals("1.5\n2.0", new String(Files.readAllBytes(new File(taller, "Ini_Talu.dat").toPath())));

        // A fresh launch reads the saved file back.
        assertEquals("Talud: 1.500H:2.000V (53\u00BA)", texto(arrancar(), R.id.texttalud));
    }

    @Test
    public void cuantoesLeeComaYDaCeroSiNoEsNumero() {
        Angulos a = arrancar();
        assertEquals(1.5, a.cuantoes("1,5"), 0);
        assertEquals(0, a.cuantoes("talud"), 0);
        // "NaN", which Double.parseDouble would accept, must still give 0.
        assertEquals(0, a.cuantoes("NaN"), 0);
    }

    // 6. Slope by drag

    private static void arrastrar(Angulos a, float desde, float hasta) {
        // The drag runs straight up or down at x = 10, so only the vertical distance from desde to
        // hasta matters.
        View pizarra = a.findViewById(R.id.imageView);
        long t = SystemClock.uptimeMillis();
        pizarra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, desde, 0));
        pizarra.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, hasta, 0));
        pizarra.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, hasta, 0));
    }

    @Test
    public void arrastrarHaciaAbajoSumaAlHorizontal() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        pulsar(a, R.id.checkBox);
        // The checkbox turns dragging on; 500 px down is expected to add 0.5 to H (2 → 2.5), and
        // atan(3/2.5) ≈ 50.2 shows as 50.
        arrastrar(a, 10, 510);
        assertEquals("Talud: 2.500H:3.000V (50\u00BA)", texto(a, R.id.texttalud));
    }

    @Test
    public void arrastreConSueloYSoloConLaCasilla() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        arrastrar(a, 10, 510);
        // With the box unchecked, the same drag leaves H at its default.
        assertEquals(2, a.hh, 0);

        pulsar(a, R.id.checkBox);
        // 2990 px up would take H from 2 far below zero; it is expected to stop at 0.001, which
        // shows as 90º.
        arrastrar(a, 3000, 10);
        assertEquals("Talud: 0.001H:3.000V (90\u00BA)", texto(a, R.id.texttalud));
    }

    // 7. Zero

    /** Holds the device still, presses Cero and returns the angle shown before; after, it reads 0. */
    private double ceroConElDispositivoQuieto(float x, float y) {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        inclinar(x, y, 1f);
        // tiltY is read straight from the activity after one reading.
        double antes = a.tiltY;
        pulsar(a, R.id.botoncero);
        // aboton1 in the Cero dialog takes the current reading as the new zero.
        responder(null, R.id.aboton1);
        // The same reading is sent again, so after zeroing it must give 0.
        inclinar(x, y, 1f);
        assertEquals(0, a.tiltY, 1e-9);
        return antes;
    }

    /**
     * Angle of the axis reading 2 within the reading (9, 2, 1): √(81+4+1) = √86, 2/√86 ≈ 0.2157,
     * and asin of that ≈ 12.46º.
     */
    private static final double GIRO = Math.toDegrees(Math.asin(2 / Math.sqrt(86)));

    /**
     * On a phone, the reading (9, 2, 1) puts the 2 on Y and gives −GIRO before zeroing.
     */
    @Test
    public void ceroEnTelefonoPoneACeroElAnguloActual() {
        // Upright in landscape, a phone reads its roll from the Y axis.
        assertEquals(-GIRO, ceroConElDispositivoQuieto(9f, 2f), 1e-6);
    }

    /**
     * The large qualifier makes this a tablet; the reading (2, 9, 1) puts the 2 on X and gives
     * +GIRO.
     */
    @Test
    @Config(qualifiers = "large")
    public void ceroEnTabletaErguidaPoneACeroElAnguloActual() {
        // Upright in landscape, a tablet reads its roll from the X axis.
        assertEquals(GIRO, ceroConElDispositivoQuieto(2f, 9f), 1e-6);
    }

    @Test
    public void resetVuelveAlCeroDeFabricaYSalirNoCambiaNada() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        inclinar(9f, 2f, 1f);
        // The angle under the built-in zero, before any Cero is taken.
        double deFabrica = a.tiltY;
        pulsar(a, R.id.botoncero);
        responder(null, R.id.aboton1);
        pulsar(a, R.id.botoncero);
        // aboton2 closes the dialog without change, so the zero set above still holds.
        responder(null, R.id.aboton2);
        inclinar(9f, 2f, 1f);
        assertEquals(0, a.tiltY, 1e-9);
        pulsar(a, R.id.botoncero);
        // aboton3 drops the zero, so the same reading gives the built-in angle again.
        responder(null, R.id.aboton3);
        inclinar(9f, 2f, 1f);
        assertEquals(deFabrica, a.tiltY, 1e-9);
    }

    // 8. Zoom

    /** Answers the Zoom + dialog with a value of 0 to 10; returns the zoom the camera then has. */
    private static int pedirZoom(Angulos a, String valor) {
        // R.id.button3 is Zoom +; its dialog takes a value out of 10.
        pulsar(a, R.id.button3);
        responder(valor, R.id.aboton3);
        return camara(a).getParameters().getZoom();
    }

    @Test
    public void zoomMasPoneLaParteDelMaximoYZoomMenosBajaUnPaso() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        // 5 of 10, applied to max-zoom 30, gives 15.
        assertEquals(15, pedirZoom(a, "5"));
        // Applying the zoom keeps the preview running.
        assertTrue(shadowOf(camara(a)).isPreviewing());
        assertEquals("Z: 5/10", texto(a, R.id.textView2));

        // R.id.button4 is Zoom −: it lowers the raw zoom one step, 15 → 14, and the label then
        // shows raw over maximum, 14/30, instead of tenths.
        pulsar(a, R.id.button4);
        assertEquals(14, camara(a).getParameters().getZoom());
        assertEquals("Z: 14/30", texto(a, R.id.textView2));
    }

    @Test
    public void zoomSeAcotaEnAmbosExtremos() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        // 20 tenths of 30 would be 60, which is cut to the maximum 30; −3 is cut to 0.
        assertEquals(30, pedirZoom(a, "20"));
        assertEquals(0, pedirZoom(a, "-3"));
        pulsar(a, R.id.button4);
        // From 0, Zoom − is expected to leave 1 and the label to read 1/30.
        assertEquals(1, camara(a).getParameters().getZoom());
        assertEquals("Z: 1/30", texto(a, R.id.textView2));
    }

    @Test
    public void sinCamaraElZoomYLaFotoPidenComenzar() {
        Angulos a = arrancar();
        for (int id : new int[] {R.id.button3, R.id.button4, R.id.button2}) {
            // Reset on each pass so a toast left by the previous button cannot satisfy the check.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals(COMENZAR_PRIMERO, ShadowToast.getTextOfLatestToast());
        }
    }

    // 9. Picture size

    @Test
    public void otroTamanoSeAplicaYReajustaLaVista() {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(3);
        // Index 3 is 4608x2592; idling lets the selection listener apply it.
        esperar();
        assertEquals("Resoluciones de pantalla muy altas pueden provocar problemas de memoria en algunos dispositivos",
                ShadowToast.getTextOfLatestToast());
        Camera.Parameters p = camara(a).getParameters();
        assertEquals(4608, p.getPictureSize().width);
        // The 16:9 picture gets the 16:9 1280x720 preview, and the view becomes 16:9 as well, so
        // 9·w = 16·h.
        assertEquals(1280, p.getPreviewSize().width);
        ViewGroup.LayoutParams vista = a.findViewById(R.id.camara).getLayoutParams();
        assertEquals(9 * vista.width, 16 * vista.height);
    }

    // 10. Photo

    @Test
    public void fotoConGuiasSeGuardaYSePuedeVer() throws Exception {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        // R.id.button2 takes the photo; it is clicked without idling, so the progress dialog is
        // still showing.
        a.findViewById(R.id.button2).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // tarea2 is the background save; get blocks up to 10 s until it finishes, then esperar
        // runs its result on the main thread.
        a.tarea2.get(10, TimeUnit.SECONDS);
        esperar();

        // The name is twelve digits followed by _Talud.jpg.
        File[] fotos = taller.listFiles((d, n) -> n.matches("\\d{12}_Talud\\.jpg"));
        assertEquals(1, fotos.length);
        // Robolectric's legacy graphics keep no drawn pixels: the file is the 100x100 JPEG it
        // decodes the camera's empty picture to, with the guides and caption drawn on it unseen.
        assertEquals(100, ImageIO.read(fotos[0]).getWidth());
        assertEquals("Guardado en " + fotos[0].getPath(), ShadowToast.getTextOfLatestToast());
        // After saving, the activity asks whether to view the file.
        assertEquals("\u00BFDesea ver el archivo?", tituloDialogo());

        responder(null, R.id.aboton3);
        // The viewer is expected only once the clock has moved forward 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent visor = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals("file://" + fotos[0].getPath(), visor.getData().toString());
        assertEquals("image/*", visor.getType());
    }

    @Test
    public void dobleToqueEnFotoPideEsperarYNoVuelveALaCamara() throws Exception {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        // With the executor paused, the save task stays queued, so the second click lands while
        // the first is still pending.
        PausedExecutorService fondo = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        a.findViewById(R.id.button2).performClick();
        a.findViewById(R.id.button2).performClick();
        assertEquals("Espere un poco la c\u00E1mara no est\u00E1 lista", ShadowToast.getTextOfLatestToast());

        // runAll runs the queued save, and esperar delivers its result to the main thread.
        fondo.runAll();
        esperar();
        // A phone's camera stops its preview when it takes a picture; Robolectric's does not.
        camara(a).stopPreview();
        // aboton2 declines to view the file: the preview restarts and the photo button returns.
        responder(null, R.id.aboton2);
        assertTrue(shadowOf(camara(a)).isPreviewing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button2).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Nothing has been started even after 2 s.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fotoQueNoSePuedeEscribirNoSeDaPorGuardada() throws Exception {
        Angulos a = arrancar();
        pulsar(a, R.id.button);
        // A plain file where the photo folder should be: the photo can't be written.
        taller.delete();
        taller.createNewFile();
        a.findViewById(R.id.button2).performClick();
        a.tarea2.get(10, TimeUnit.SECONDS);
        esperar();
        // The failure toast names the path ruta_fotos + fichero, and no dialog offering to view
        // the file stays open.
        assertEquals("No se pudo guardar " + a.ruta_fotos + a.fichero, ShadowToast.getTextOfLatestToast());
        assertFalse(dialogo().isShowing());
    }

    // 11. Links

    @Test
    public void enlacesAbrenLaWebYLasInstruccionesSoloConSi() {
        Angulos a = arrancar();
        pulsar(a, R.id.botonweb);
        // The web button opens TextoPubli directly, with no dialog.
        assertEquals(a.TextoPubli, shadowOf(a).getNextStartedActivity().getDataString());

        pulsar(a, R.id.botonayuda);
        // The help button asks first; answering with aboton2 starts nothing.
        responder(null, R.id.aboton2);
        assertNull(shadowOf(a).getNextStartedActivity());
        pulsar(a, R.id.botonayuda);
        // aboton3 opens the instructions page.
        responder(null, R.id.aboton3);
        assertEquals("http://instrucciones.example/transportador-de-angulos-en-obra.html",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    // 12. Diadia

    @Test
    public void diadiaMuestraSuPantalla() {
        // Diadia is launched by itself, apart from Angulos.
        Diadia d = Robolectric.buildActivity(Diadia.class).setup().get();
        assertTrue(d.findViewById(R.id.atitu).isShown());
        // Its layout shows the title view but hides aboton1.
        assertFalse(d.findViewById(R.id.aboton1).isShown());
    }
}

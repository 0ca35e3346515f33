package nieto.luis.angulos;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Angulos extends Activity implements SensorEventListener {

    private SensorManager mSensorManager ;
    /**
     * The only sensor this activity registers itself: startCamara adds the listener and the
     * camera-off branch removes it.
     */
    private Sensor accelerometer;
    private Sensor inclinometro;

    private Sensor magnetometer ;



    /**
     * Shared by dibuja and the picture callback; each sets the colour and stroke it needs before
     * drawing, and whatever the last user left carries over to the next.
     */
    public Paint paint_n = new Paint();
    public Paint paint_r = new Paint();
    MiTareaAsincronaDialog tarea2;
    /**
     * Tilt angles in degrees from the latest accelerometer sample. tiltY0 is the raw Y angle and
     * tiltY the value corrected by inccero, which both the live overlay and the saved photo use to
     * rotate the guide lines.
     */
    double tiltX, tiltY, tiltZ, tiltY0;
    float[] mGravity;
    float[] mGeomagnetic;

    /**
     * Stroke width of the lines baked into the photo is escalo / 200 with integer division: 1000 /
     * 200 = 5 pixels.
     */
    int escalo = 1000;
    /**
     * Re-entry guard for onSensorChanged. It starts true, so samples are dropped until startCamara
     * first turns the camera on and clears it.
     */
    boolean estoycurrando = true;
    boolean ladobueno = true;
    boolean buencentro = true;
    boolean conlineas = true;
    boolean conpuntos = true;
    double jj;

    TextView tetotalu;
    /**
     * Acceleration components in units of standard gravity, and their magnitude.
     */
    double totAcc, accX, accY, accZ;
    /**
     * Horizontal and vertical parts of the H:V slope drawn as guide lines; 2:3 until lee2 loads a
     * saved pair or the user edits them.
     */
    double hh=2;
    double vv = 3;

    private Button boton;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camara;
    private boolean encendida;
    public ImageView pizarra;
    public ImageView pizarrar;
    public Bitmap cuadro;
    public Bitmap cuadror;
    public Canvas canvas;
    public Canvas canvasr;

    public int contsuma = 0 ;
    public int azul = Color.rgb(0,255,210);
    public int marron = Color.rgb(255,146,58);
    public boolean veotabla = false;
    public boolean noestoytrabajando = true;
    public boolean ponacero = true;
    double suma = 0;
    /**
     * Zero offset in degrees set by the Cero button: subtracted from the raw Y tilt on phones,
     * added on tablets. myVibracion2 also writes it.
     */
    double inccero = 0;
    public Spinner espino;
    public Spinner espino2;

    /**
     * sizes fills the picture-size spinner and size is the chosen entry; sizes2 holds the preview
     * sizes and size3 the preview size startCamara matches to size's aspect ratio.
     */
    List<Camera.Size> sizes ;
    Camera.Size size;
    List<Camera.Size> sizes2;
    Camera.Size size2;
    Camera.Size size3;

    public String TextoPubli = "http://www.taller.example" ;
    /**
     * Becomes true on the first startCamara call. Until then spinner selections are ignored, and
     * that first call fits the views once.
     */
    boolean primerencendido = false ;

    public DecimalFormat formo3 = new DecimalFormat("#,##0.000");
    public DecimalFormat formo0 = new DecimalFormat("#,##0");
    public DecimalFormat formo1 = new DecimalFormat("#,##0.0");

    /**
     * Camera zoom step applied when startCamara opens the camera. The UI shows it on a 0 to 10
     * scale as 10 * zoomactual / maxZoomLevel, so step 30 of 60 shows as 5.
     */
    int maxZoomLevel = 1;
    int zoomactual = 1;
    /**
     * Name of the last photo, made from the capture time. The save task and the viewer intent both
     * read it.
     */
    String fichero = "";
    /**
     * Last touch point on the overlay; only the change in y feeds the drag that edits hh.
     */
    float mcx = 0 ;
    float mcy = 0 ;
    /**
     * False from a shot until its photo file is written.
     */
    boolean asegurando = true;

    /**
     * When ticked, and the camera is on, a vertical drag on the overlay edits hh.
     */
    CheckBox checho;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Set from isTablet; selects the tablet or phone formula for tilt and rotation.
     */
    boolean establet;
    File root;

    /**
     * inicio runs here only when every permission is already held; otherwise
     * onRequestPermissionsResult decides whether to run it or close the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angulos);

        // Stays true if the check throws an Error, so inicio still runs in that case.
        boolean esta = true;

        try {
            esta =  checkAndRequestPermissions();
        } catch (Error e) {}
        //En la primera que se instale hay que refrescar el programa

        if (esta) {
            inicio();
        }

    }

    /**
     * Builds the screen once permissions are in place: creates the photo folder, hooks the preview
     * surface, loads the saved slope, fills both size spinners from a briefly opened camera and
     * notes whether continuous-video focus exists. Camera-dependent controls are hidden at the end
     * and stay hidden until the camera is switched on.
     */
    public void inicio() {
        checho = (CheckBox) findViewById(R.id.checkBox);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Para que no se apage

        // mkdirs creates every missing folder on the path; its result is not checked, so a failure
        // only shows up later as a failed save.
        ruta_fotos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Taller/Estabili/";
        root = new File(ruta_fotos);
        root.mkdirs();

        boton = (Button) findViewById(R.id.button);
        surfaceView = (SurfaceView) findViewById(R.id.camara);
        surfaceHolder = surfaceView.getHolder();
        // Leaving the app destroys the preview surface: the camera is let go for other apps and
        // opened again when the surface comes back.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            // True only between a destroy that found the camera on and the next create, so the
            // camera is reopened only if it was running before.
            boolean reanudar = false;

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (reanudar) try {startCamara();} catch (IOException ex) {}
                reanudar = false;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // startCamara is a toggle, so with the camera on this call turns it off and
                // releases it.
                reanudar = encendida;
                if (encendida) try {startCamara();} catch (IOException ex) {}
            }
        });
        encendida = false;
        tetotalu = (TextView) findViewById(R.id.texttalud);
        // Must come after tetotalu is found, because a successful read writes the slope label.
        lee2();

        pizarra = (ImageView) findViewById(R.id.imageView);
        pizarrar = (ImageView) findViewById(R.id.imageView3);


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        espino = (Spinner) findViewById(R.id.spinner);

        // Opened here only to read its capabilities; it is released once the picture sizes are
        // listed, so startCamara can open it again later.
        camara = Camera.open();
        Camera.Parameters parametres = camara.getParameters();

        sizes = parametres.getSupportedPictureSizes();
        maxZoomLevel = parametres.getMaxZoom();
        zoomactual = parametres.getZoom();
        TextView txzoo = (TextView) findViewById(R.id.textView2);
        // Example: zoom 30 of a maximum of 60 gives (int)(300 / 60.0) = 5, shown as "Z: 5/10".
        txzoo.setText("Z: " + (int) ((10 * zoomactual) / (double) (maxZoomLevel)) + "/10");

        List<String> sizesString = new ArrayList<String>();
        size = sizes.get(0);
        for (int i = 0; i < sizes.size(); i++) {
            sizesString.add(Integer.toString(sizes.get(i).width) + "x" + Integer.toString(sizes.get(i).height));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizesString);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        espino.setAdapter(dataAdapter);

        espino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Ignored until the camera has been started once; before that, size is set
                // directly by the code below.
                if (primerencendido) {
                    int posici = espino.getSelectedItemPosition();
                    size = sizes.get(posici);
                    // Above 4000 pixels on either side only a warning toast is shown; the large
                    // size is still used.
                    if (size.width>4000 || size.height > 4000) {
                        avisogordo();
                    }
                    // The views are refit to the new aspect ratio first, so preview and overlay
                    // already have the right shape when the camera is cycled off and on to apply
                    // the new picture size.
                    reajustar();
                    try {
                        startCamara();
                    } catch (IOException ex) {}
                    try {
                        startCamara();
                    } catch (IOException ex) {}
                    asegurando = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The default picture size is the middle entry of the list: with 7 sizes, index 7 / 2 = 3.
        int deldia = sizes.size()/2;
        size= sizes.get(deldia);
        espino.setSelection(deldia);



        camara.release();


        pizarra.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                float mx;
                float my;

                // Touches only edit the slope while the camera is on and the checkbox is ticked;
                // every other touch is consumed without effect.
                if (encendida&&checho.isChecked()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mcx = event.getX(0);
                            mcy = event.getY(0);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            mx = event.getX(0);
                            my = event.getY(0);
                            // Each pixel dragged down adds 0.001 to hh and each pixel up subtracts
                            // it: a 250-pixel downward drag from hh = 2 gives 2.25. hh is held at
                            // 0.001 or more, so dragging cannot make it zero or negative.
                            hh = hh+(my-mcy)*0.001;
                            if (hh<0.001) hh=0.001;
                            // The angle shown is atan2(vv, hh) in degrees: for 2:3, atan2(3, 2) is
                            // about 0.983 rad, shown as 56°. Only the label changes here; the
                            // overlay picks up the new hh on the next sensor sample.
                            tetotalu.setText("  Talud: "+formo3.format(hh)+"H:"+formo3.format(vv)+"V ("+formo0.format(180*Math.atan2(vv,hh)/3.14159)+"\u00ba)  ");
                            // Moving the reference to the current point makes each move event add
                            // only its own step.
                            mcx = mx;
                            mcy = my;

                            break;

                        case MotionEvent.ACTION_UP:
                            mcx = event.getX(0);
                            mcy = event.getY(0);
                            break;

                    }
                }
                return true;
            }
        });



        establet = isTablet() ;
        espino2 = (Spinner) findViewById(R.id.spinner2);
        sizes2 = parametres.getSupportedPreviewSizes();
        List<String> sizesString2 = new ArrayList<String>();
        size2= sizes2.get(0);
        for (int i = 0; i < sizes2.size(); i++) {
            sizesString2.add(Integer.toString(sizes2.get(i).width) + "x" + Integer.toString(sizes2.get(i).height));
        }
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizesString2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        espino2.setAdapter(dataAdapter2);

         // startCamara requests continuous-video focus only when this mode is listed.
         List<String> modes = parametres.getSupportedFocusModes();
         if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
            focusable = true ;
        } else focusable = false;




        // Controls that need a running camera stay hidden until startCamara shows them.
        ocultar();
    }

    boolean focusable;

    /**
     * Only warns; the caller still applies the large size.
     */
    void avisogordo() {
        Context context = getApplicationContext();
        CharSequence text = "Resoluciones de pantalla muy altas pueden provocar problemas de memoria en algunos dispositivos";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    /**
     * Gathers every permission out of write storage, read storage and camera that is not yet
     * granted and asks for all of them in one request. Returns true only when none is missing;
     * otherwise the caller must wait for onRequestPermissionsResult.
     */
    @TargetApi(23)
    private  boolean checkAndRequestPermissions() {
        int permissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionStorage2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);


        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionStorage2 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }


        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions( listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }



    /**
     * Ignores the grant array and checks again. If all three permissions are now held it runs
     * inicio; if not, that check issues a fresh request, and the activity finishes right away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {


        if (checkAndRequestPermissions()) {
            Context context = getApplicationContext();
            CharSequence text = "Permisos concedidos\nRefresco del programa.";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

            inicio();
        } else {
            Context context = getApplicationContext();
            CharSequence text = "No puedo trabajar sin permisos";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            finish();
        }

    }






    /**
     * Hides the camera-dependent buttons, the picture-size spinner, the zoom label, the drag
     * checkbox and the slope label. mostrar shows exactly the same set, so the two must list the
     * same views.
     */
    void ocultar () {
        Button boni = (Button) findViewById(R.id.button4);
        boni.setVisibility(View.INVISIBLE);
        Spinner boni2 = (Spinner) findViewById(R.id.spinner);
        boni2.setVisibility(View.INVISIBLE);
        Button boni3 = (Button) findViewById(R.id.button2);
        boni3.setVisibility(View.INVISIBLE);
        boni3 = (Button) findViewById(R.id.button3);
        boni3.setVisibility(View.INVISIBLE);
        TextView tv = (TextView) findViewById(R.id.textView2);
        tv.setVisibility(View.INVISIBLE);
        CheckBox chc = (CheckBox) findViewById(R.id.checkBox) ;
        chc.setVisibility(View.INVISIBLE);
        tv = (TextView) findViewById(R.id.texttalud);
        tv.setVisibility(View.INVISIBLE);
    }

    void mostrar () {
        Button boni = (Button) findViewById(R.id.button4);
        boni.setVisibility(View.VISIBLE);
        Spinner boni2 = (Spinner) findViewById(R.id.spinner);
        boni2.setVisibility(View.VISIBLE);
        Button boni3 = (Button) findViewById(R.id.button2);
        boni3.setVisibility(View.VISIBLE);
        boni3 = (Button) findViewById(R.id.button3);
        boni3.setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.textView2);
        tv.setVisibility(View.VISIBLE);
        CheckBox chc = (CheckBox) findViewById(R.id.checkBox) ;
        chc.setVisibility(View.VISIBLE);
        tv = (TextView) findViewById(R.id.texttalud);
        tv.setVisibility(View.VISIBLE);
    }


    /**
     * True only on Honeycomb or later with a large or extra-large screen layout; small and normal
     * screens, and older systems, count as phones.
     */
    public boolean isTablet() {
        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (xlarge || large) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Sizes the preview and the overlay to the chosen picture's aspect ratio, as large as the
     * parent allows, pinned to the top and centred horizontally.
     */
    void reajustar() {
        RelativeLayout lienzo = (RelativeLayout) findViewById(R.id.activity_angulos);
        int anchura = lienzo.getWidth();
        int altura = lienzo.getHeight();
        double relacion = size.width * 1.0 / size.height;
        RelativeLayout.LayoutParams parametros;
        // Ajusta la vista a la proporcion de la foto elegida
        if (anchura * 1.0 / altura > relacion) {
            // Example: parent 1080x1920 and picture 4000x3000 (ratio 1.333). 1080 / 1920 = 0.5625
            // is not above 1.333, so the else branch gives 1080 x (int)(1080 / 1.333) = 810. A
            // parent wider than the picture takes this branch and fills its height instead.
            parametros = new RelativeLayout.LayoutParams((int) (relacion * altura), altura);
        } else {
            parametros = new RelativeLayout.LayoutParams(anchura, (int) (anchura / relacion));
        }
        parametros.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        parametros.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        surfaceView.setLayoutParams(parametros);
        // Both views get the same params object, so the overlay covers exactly the preview area.
        pizarra.setLayoutParams(parametros);
    }


    /**
     * Drops a sample while the previous one is still being handled, and every sample before the
     * camera is first started.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (estoycurrando) return;
        estoycurrando = true ;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            mGravity = event.values;
            // Dividing by standard gravity puts totAcc near 1 for a device at rest. X and Y are
            // negated and Z is not, and each tilt is the asin of its component over the total, in
            // degrees: accX = 0.5 with totAcc = 1 gives tiltX = 30.
            accX = -mGravity[0] / SensorManager.GRAVITY_EARTH;
            accY = -mGravity[1] / SensorManager.GRAVITY_EARTH;
            accZ = +mGravity[2] / SensorManager.GRAVITY_EARTH;
            totAcc = Math.sqrt(accX * accX + accY * accY + accZ * accZ);
            tiltX = Math.asin(accX / totAcc) * 180 / Math.PI;
            tiltY0 = Math.asin(accY / totAcc) * 180 / Math.PI;
            tiltZ = Math.asin(accZ / totAcc) * 180 / Math.PI;
            // Tablets use tiltX, flipped by the sign of the Y tilt, plus the zero offset; phones
            // use the Y tilt minus it. dibuja and the photo both rotate the guides by the result.
            if (establet) {
                tiltY = tiltX*Math.signum(tiltY0)+inccero ;
            } else {
                tiltY = tiltY0 - inccero;
            }
                // Both overlays are rebuilt for every accepted accelerometer sample, at the rate
                // startCamara registered.
                dibuja();
                dibujar();

        }
        // Cleared for every event type, so the next sample is accepted.
        estoycurrando  = false;
    }

    /**
     * Reads hh from the first line and vv from the second line of the file guarda2 writes. Any
     * failure, such as a missing file, is swallowed and the defaults stay. A missing second line
     * throws after hh is already set, so vv keeps its value and the label is not refreshed.
     * Unparsable lines become 0 through cuantoes.
     */
    public void  lee2() {
        try{
            FileReader fr;
            fr = new FileReader(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Taller/Estabili/Ini_Talu.dat");
            BufferedReader f;
            f = new BufferedReader(fr);
            hh = cuantoes(f.readLine());
            vv = cuantoes(f.readLine());
            f.close();
            tetotalu.setText("  Talud: "+formo3.format(hh)+"H:"+formo3.format(vv)+"V ("+formo0.format(180*Math.atan2(vv,hh)/3.14159)+"\u00ba)  ");

       } catch (Exception ex) {}
    }

    /**
     * Overwrites the file with hh and vv on two lines, in the form lee2 reads back. Write errors
     * are ignored, and the values then live only in memory.
     */
    public void guarda2() {
        String ruta_fotos;
        OutputStreamWriter ficheout;
        ruta_fotos = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Taller/Estabili/";
        try {
            File f = new File(ruta_fotos, "Ini_Talu.dat");
            ficheout = new OutputStreamWriter(new FileOutputStream(f));
            ficheout.write(Double.toString(hh) + "\n" + Double.toString(vv)) ;
            ficheout.close();
        } catch (Exception ex) {}
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Start/stop button: each press toggles the camera on or off.
     */
    public void ver(View view) {
        try {
            startCamara();
        } catch (IOException ex) {}
    }

    FileOutputStream fout;
    String ruta_fotos;
    ByteArrayOutputStream ostream;
    private ProgressDialog pDialog;

    /**
     * Shown after a successful save. No restarts the preview that stopped with the capture. Sí
     * opens the saved JPEG in an external viewer two seconds later, allows shots again and calls
     * startCamara once; with the camera still marked on, that one call turns it off and releases
     * it.
     */
    public void mostrarfoto () {
        AlertDialog.Builder creador = new AlertDialog.Builder(this);
        View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
        TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
        texti2.setText("\u00BFDesea ver el archivo?");
        final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
        button2.setText("No");
        final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
        button3.setText("S\u00ED");
        EditText editto2 = (EditText) vistado2.findViewById(R.id.adato);
        editto2.setVisibility(View.INVISIBLE);
        editto2.setFocusable(false);
        creador.setView(vistado2);
        final AlertDialog dialogo = creador.create();
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                // The capture stopped the preview and hid the controls; No brings both back
                // unless Parar turned the camera off meanwhile.
                if (encendida) {
                    camara.startPreview();
                    mostrar();
                }
                dialogo.dismiss();
                return;
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intento = new Intent(Intent.ACTION_VIEW);
                        // ruta_fotos + fichero is the path the save task has just written.
                        intento.setDataAndType(Uri.fromFile(new File(ruta_fotos + fichero)), "image/*");
                        startActivity(intento);
                        asegurando = true;
                        try {
                            startCamara();
                        } catch (IOException ex) {}
                    }
                }, 2000L);
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }

    /**
     * Shot button: refused while an earlier shot is still being captured or saved (asegurando
     * false), and while the camera is off. Clearing asegurando before takeImage blocks double taps
     * until the save task sets it back.
     */
    public void fotear(View view) {
        if (!asegurando) {
            Toast.makeText(getApplicationContext(), "Espere un poco la c\u00E1mara no est\u00E1 lista", Toast.LENGTH_SHORT).show();
            return;
        }
        if (encendida) {
            asegurando = false;
            takeImage();
        } else {
            Toast.makeText(getApplicationContext(), "D\u00E9le primero a comenzar", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Captures a still and, in the callback, draws the same guide lines as dibuja onto it at full
     * resolution with the current tilt. It then adds a white caption strip with the slope,
     * compresses to JPEG at quality 100 and starts the save task.
     */
    private void takeImage() {
        camara.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                // Controls stay hidden until the user answers the view prompt or the camera is
                // toggled.
                ocultar();

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                int rwidth = bitmap.getWidth();
                int rheight = bitmap.getHeight();
                // Half the horizontal spread of the slope guides at picture scale: each line runs
                // from centre − laltu at the top to centre + laltu at the bottom, so it moves
                // hh/vv times the height across. Example: hh = 2, vv = 3 and height 3000 give
                // laltu = 1000, so 2000 across for 3000 down.
                int laltu = (int)((hh*rheight/vv)/2);
                double grados ;
                // Rotation grows as the device tips toward face up or face down: tiltZ = 0 with
                // tiltY = 10 gives about 10°, tiltZ = 45 gives about 20°. The 90.0001 keeps the
                // divisor above zero when |tiltZ| is 90. The phone formula also flips by the sign
                // of tiltX.
                if (establet) {
                    grados = 90*tiltY/(90.0001-Math.abs(tiltZ));
                } else
                {
                    grados = -90*tiltY/(90.0001-Math.abs(tiltZ))*Math.signum(tiltX);
                }
                // The decoded picture is drawn into a new mutable ARGB bitmap so lines and text
                // can be painted over it.
                Bitmap result = Bitmap.createBitmap(rwidth,
                        rheight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

                paint_n.setColor(Color.GREEN);
                paint_n.setStrokeWidth(escalo / 200);
                paint_n.setStyle(Paint.Style.STROKE);
                // Only the guide lines are rotated about the picture centre; restore puts the
                // caption back on the unrotated canvas.
                canvas.save();
                canvas.rotate((float) grados, rwidth / 2, rheight / 2);
                canvas.drawLine((rwidth / 2) - laltu, 0, (rwidth / 2) + laltu, rheight, paint_n);
                paint_n.setColor(Color.CYAN);
                canvas.drawLine(rwidth / 2, 0, rwidth / 2, rheight, paint_n);
                paint_n.setColor(Color.GREEN);
                canvas.drawLine((rwidth / 2) + laltu, 0, (rwidth / 2) - laltu, rheight, paint_n);
                paint_n.setColor(Color.CYAN);
                canvas.drawLine(0, rheight / 2, rwidth, rheight / 2, paint_n);
                canvas.restore();
                paint_n.setColor(Color.WHITE);
                paint_n.setStyle(Paint.Style.FILL);
                // The caption strip covers the bottom fifteenth. With height 3000 it starts at
                // 2800, the text size is 3000 / 26 = 115 with integer division, the baseline sits
                // at 2800 + 150 = 2950 and the left margin is 3000 / 16 = 187.
                canvas.drawRect(0, rheight - rheight / 15, rwidth, rheight, paint_n);
                paint_n.setTextSize(rheight / 26);
                paint_n.setColor(Color.BLACK);
                canvas.drawText("Comprobaciones con talud: "+formo3.format(hh)+"H:"+formo3.format(vv)+"V ("+formo0.format(180*Math.atan2(vv,hh)/3.14159)+"\u00ba)  ", rheight/16, rheight - rheight / 15 + rheight / 20, paint_n);
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                // Twelve digits from year to second, then _Talud.jpg; two shots within the same
                // second get the same name, and the later write overwrites the earlier file.
                fichero = sdf.format(new Date()) + "_Talud" + ".jpg";
                // The whole JPEG is kept in memory in ostream, a field the save task reads on its
                // background thread.
                ostream = new ByteArrayOutputStream();
                result.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                // The progress dialog is built here and shown by the task's onPreExecute, so it
                // must exist before execute is called.
                pDialog = new ProgressDialog(Angulos.this);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMessage("Guardando archivo");
                pDialog.setCancelable(true);
                pDialog.setMax(100);
                tarea2 = new MiTareaAsincronaDialog();
                tarea2.execute("mu");
            }
        });
    }

    private Bitmap mergeBitmap(Bitmap bitmap1, Bitmap bitmap2) { //No lo uso
        if(bitmap1 == null) {
            return null;
        }
        int w, h;
        Canvas canvas;
        w = bitmap1.getWidth();
        h = bitmap1.getHeight();

        Bitmap result = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);

        canvas = new Canvas(result);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        Rect re = new Rect(0,0,w,h);
        canvas.drawBitmap(bitmap2, null, re, null);
        canvas.save();
        canvas.restore();

        return result;
    }

    /**
     * Toggles the camera. When off, it opens it, applies sizes, focus and zoom, starts the preview
     * and the accelerometer. When on, it stops both and releases the camera. Callers that want to
     * apply new parameters call it twice.
     */
    private void startCamara() throws IOException {
        // Before the first start, the preview and overlay are fitted to the default picture size;
        // later spinner changes refit them on their own.
        if (!primerencendido) reajustar();
        primerencendido = true;

        if (!encendida) {
            camara = Camera.open();
            camara.setPreviewDisplay(surfaceHolder);  //Para enviar la imagen a visualizar
            Camera.Parameters parameters;
            parameters = camara.getParameters();

            int ch = surfaceView.getHeight();
            int cw = surfaceView.getWidth();
            int wepante = ( parameters.getPreviewSize().width*ch)/cw ;
            // The preview size chosen is the widest supported one whose aspect ratio is within
            // 0.01 of the picture's. Example: a 4000x3000 picture (1.333) with previews 1920x1080,
            // 1440x1080 and 640x480 picks 1440x1080. If none matches, the camera's current preview
            // size stays.
            double lareltamano = size.width *1.0/ size.height;
            boolean primera = true ;
            for (int i = 0; i < sizes2.size(); i++) {
                if (Math.abs((sizes2.get(i).width *1.0/ sizes2.get(i).height - lareltamano)) < 0.01) {
                    if (primera) {
                        size3 = sizes2.get(i);
                        primera = false;
                    } else {
                        if (sizes2.get(i).width > size3.width) size3 = sizes2.get(i);
                    }
                }
            }
            if (!primera) parameters.setPreviewSize(size3.width, size3.height);


            if (focusable) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            parameters.setPictureSize( size.width,  size.height);
            // Zoom and picture size are written only here, while the camera is opened.
            parameters.setZoom(zoomactual);
            camara.setParameters(parameters);
            camara.startPreview();

            encendida = true;
            // Opens the sensor gate; until now onSensorChanged returned at once.
            estoycurrando = false;
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);


            // Draws the overlay straight away with the last known tilt, before the first new
            // sample arrives.
            dibuja();
            boton.setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.nobutton)).setVisibility(View.VISIBLE);
            mostrar();
        } else {
            camara.stopPreview();
            camara.release();
            encendida = false;
            mSensorManager.unregisterListener(this);
            // A shot still waiting for its picture is lost with the camera, so shots are allowed
            // again unless a photo file is still being written.
            if (tarea2 == null || tarea2.getStatus() == AsyncTask.Status.FINISHED) asegurando = true;
            boton.setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.nobutton)).setVisibility(View.INVISIBLE);
            ocultar();
        }
    }

    /**
     * First of two chained dialogs. Aceptar stores the new horizontal part, saves both parts and
     * opens cambiatalud2 for the vertical part; Salir leaves hh unchanged and skips the second
     * step.
     */
    public void cambiatalud(View view) {
        AlertDialog.Builder creador = new AlertDialog.Builder(this);
        View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
        TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
        texti2.setText("Cambia talud: Par\u00E1metro horizontal");
        final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
        button2.setText("Salir");
        final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
        button3.setText("Aceptar");
        final EditText input = (EditText) vistado2.findViewById(R.id.adato);
        // The field shows hh truncated to thousandths: 2.3456 becomes 2345 × 0.001, about 2.345.
        int dedecir = (int) (1000 * hh);
        input.setText(Double.toString(dedecir * 0.001));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        creador.setView(vistado2);
        final AlertDialog dialogo = creador.create();
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                dialogo.dismiss();
                return;
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {

                // Text that does not parse gives 0 through cuantoes; no lower limit is applied
                // here.
                hh = cuantoes(input.getText().toString());
                tetotalu.setText("  Talud: "+formo3.format(hh)+"H:"+formo3.format(vv)+"V ("+formo0.format(180*Math.atan2(vv,hh)/3.14159)+"\u00ba)  ");
                guarda2();
                cambiatalud2();
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }

    /**
     * Second step: Aceptar stores vv, saves both parts and redraws the overlay at once with the
     * new ratio.
     */
    public void cambiatalud2() {
        AlertDialog.Builder creador = new AlertDialog.Builder(this);
        View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
        TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
        texti2.setText("Cambia talud: Par\u00E1metro vertical");
        final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
        button2.setText("Salir");
        final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
        button3.setText("Aceptar");
        final EditText input = (EditText) vistado2.findViewById(R.id.adato);
        int dedecir = (int) (1000 * vv);
        input.setText(Double.toString(dedecir * 0.001));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        creador.setView(vistado2);
        final AlertDialog dialogo = creador.create();
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                dialogo.dismiss();
                return;
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                vv = cuantoes(input.getText().toString());
                tetotalu.setText("  Talud: "+formo3.format(hh)+"H:"+formo3.format(vv)+"V ("+formo0.format(180*Math.atan2(vv,hh)/3.14159)+"\u00ba)  ");
                guarda2();
                dibuja();
                dialogo.dismiss();
                return;
            }
        });
        dialogo.show();
    }

    /**
     * Parses user or file text as a double and accepts a comma as the decimal mark: "1,5" gives
     * 1.5. Anything unparsable, and NaN, gives 0.0. A null string is not caught here and throws.
     */
    public double cuantoes(String qetti) {
        double valor;
        try {
            double valor2 = Double.parseDouble(qetti.replaceAll(",", "."));
            if (!Double.isNaN(valor2)) {
                valor = valor2;
            } else {
                valor = 0.0;
            }
        } catch (NumberFormatException entradio) {
            valor = 0.0;
        }
        return valor;
    }

    /**
     * Redraws the live overlay into a new bitmap the size of pizarra on each call: two crossing
     * slope lines, a cyan cross and a small box with the rotation in whole degrees, all rotated by
     * the same angle the photo uses.
     */
    void dibuja() {

        int rheight = pizarra.getHeight();
        int rwidth = pizarra.getWidth();
        // Same half-spread as in the photo, at screen scale: a 1200-pixel-tall overlay with 2:3
        // gives 400.
        int laltu = (int)((hh*rheight/vv)/2);
        double grados ;
        if (establet) {
            grados = 90*tiltY/(90.0001-Math.abs(tiltZ));
        } else
        {
            grados = -90*tiltY/(90.0001-Math.abs(tiltZ))*Math.signum(tiltX);
        }
           cuadro =   Bitmap.createBitmap( rwidth,rheight, Bitmap.Config.ARGB_8888);
        // Text size is a fortieth of the width, e.g. 27 px on a 1080-wide view.
        paint_n.setTextSize(rwidth/40f);
        paint_n.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        paint_n.setColor(Color.GREEN);
        paint_n.setStrokeWidth(3);
        canvas = new Canvas(cuadro);
        canvas.save();
        canvas.rotate((float)grados,rwidth/2,rheight/2);
        canvas.drawLine((rwidth/2)-laltu,0,(rwidth/2)+laltu,rheight,paint_n);
        paint_n.setColor(Color.BLACK);
        canvas.drawRect(rwidth*0.5f,rheight*0.18f,rwidth*0.56f,rheight*0.12f,paint_n);
        paint_n.setColor(Color.CYAN);
        canvas.drawText(formo0.format(grados)+"\u00ba",rwidth*0.51f,rheight*0.16f,paint_n);
        canvas.drawLine(rwidth/2,0,rwidth/2,rheight,paint_n);
        paint_n.setColor(Color.GREEN);
        canvas.drawLine((rwidth/2)+laltu,0,(rwidth/2)-laltu,rheight,paint_n);
        paint_n.setColor(Color.CYAN);
        canvas.drawLine(0,rheight/2,rwidth,rheight/2,paint_n);
        canvas.restore();
        pizarra.setImageBitmap(cuadro);
    }

    void  dibujar() {

        int rheight = pizarrar.getHeight();
        int rwidth = pizarrar.getWidth();
        int laltu = (int) (rheight/2+tiltZ*3);
        int transp = (int) Math.min(Math.abs(tiltZ*3),255);
        cuadror =   Bitmap.createBitmap( rwidth,rheight, Bitmap.Config.ARGB_8888);
        canvasr = new Canvas(cuadror);
        TextView tv = (TextView) findViewById(R.id.textveti);
        tv.setText(Integer.toString((int)tiltZ)+"\u00ba");
        paint_r.setColor(Color.argb(transp,255,0,0));
        paint_r.setStyle(Paint.Style.FILL);
        canvasr.drawRect(0f,0f,rwidth,rheight,paint_r);

        paint_r.setColor(Color.YELLOW);
        paint_r.setStrokeWidth(10);
        paint_r.setStyle(Paint.Style.STROKE);
        canvasr.drawLine(0f,laltu,rwidth,laltu,paint_r);
        pizarrar.setImageBitmap(cuadror);
    }

    /**
     * Cero stores the current raw angle as the zero offset (tiltX on tablets, tiltY0 on phones),
     * and Reset sets it back to 0. The offset is kept only in the field, so it lasts as long as
     * the activity.
     */
    public void ceror(View view) {
        AlertDialog.Builder creador = new AlertDialog.Builder(this);
        View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
        TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
        texti2.setText(Html.fromHtml("Establecimiento de cero"+" <br>-RESET: Establece el \u00E1ngulo 0 de f\u00E1brica<br>-CERO: Establece el \u00E1ngulo 0 actual."));
        final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
        button2.setText("Salir");
        final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
        button3.setText("Reset");
        final Button button1 = (Button) vistado2.findViewById(R.id.aboton1);
        button1.setText("Cero");
        button1.setVisibility(View.VISIBLE);
        EditText editto2 = (EditText) vistado2.findViewById(R.id.adato);
        editto2.setVisibility(View.INVISIBLE);
        creador.setView(vistado2);
        final AlertDialog dialogo = creador.create();
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                dialogo.dismiss();
                return;
            }
        });
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                if (establet) {inccero = tiltX;} else {
                    inccero = tiltY0;}
                dialogo.dismiss();
                return;
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                inccero = 0;
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }

    /**
     * Listener for orientation-sensor events that turns the pitch reading values[1] into a
     * percentage slope and, while ponacero is true, stores it as the zero offset.
     */
    public class myVibracion2 implements SensorEventListener {
        public myVibracion2() { //constructor
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (noestoytrabajando) {
                // Only the first orientation event gets past the check above, because the flag is
                // set false below and nothing sets it back.
                if (sensorEvent.sensor.getType() != Sensor.TYPE_ORIENTATION) return;
                noestoytrabajando = false;
                double contAcc = sensorEvent.values[1];
                ++contsuma;
                if (contsuma>=10000) suma = suma+contAcc;
                else {
                    // Example: contsuma 1, suma 0 and a pitch of −5 give media −5, folded to 355,
                    // and 100 × tan(355°) ≈ −8.75.
                    double media = (suma + contAcc) / contsuma;
                    if (media < 0) media = 360 + media;
                    double pendiente = 100 * Math.tan(media * Math.PI / 180);
                    if (ponacero) {
                        inccero = pendiente;
                        ponacero = false;
                    }
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Asks for a zoom level on a 0 to 10 scale and maps it onto the camera's zoom steps.
     */
    public void zoommas(View view) {
        if (encendida) {
                    AlertDialog.Builder creador = new AlertDialog.Builder(this);
                    View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
                    TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
                    int zoomdiez = (int) ((10 * zoomactual) / (double) (maxZoomLevel));
                    texti2.setText(Html.fromHtml("Valor actual del zoom: "+zoomdiez+
                    "" +"<br>Puede tomar valores de "+ 0+ " a "+10));
                    final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
                    button2.setText("Salir");
                    final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
                    button3.setText("Cambiar");
                    final EditText input = (EditText) vistado2.findViewById(R.id.adato);
                    input.setText(Integer.toString(zoomdiez));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    creador.setView(vistado2);
                    final AlertDialog dialogo = creador.create();
                    button2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view2) {
                            dialogo.dismiss();
                            return;
                        }
                    });
                    button3.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view2) {
                                    // The value is truncated and clamped to 0..maxZoomLevel.
                                    // Example: maximum 60 and input 5 give (int)(0.5 × 60) = 30;
                                    // input 12 gives 72, clamped to 60.
                                    zoomactual = (int) ((cuantoes(input.getText().toString()) * 0.1) * (maxZoomLevel));
                                    if (zoomactual > maxZoomLevel) zoomactual = maxZoomLevel;
                                    if (zoomactual < 0) zoomactual = 0;
                                    Toast.makeText(getApplicationContext(), "Zoom " + input.getText().toString()+"/10", Toast.LENGTH_SHORT).show();
                                    // Se apaga y se vuelve a encender la camara para aplicar el zoom
                                    try {startCamara();} catch (IOException ex) {}
                                    try {startCamara();} catch (IOException ex) {}
                                    TextView txzoo = (TextView) findViewById(R.id.textView2);
                                    // The label shows the text as typed, not the clamped value.
                                    txzoo.setText("Z: "+input.getText().toString()+"/10");
                                    dialogo.dismiss();
                                }
                            });
                    dialogo.show();


        } else  Toast.makeText(getApplicationContext(), "D\u00E9le primero a comenzar", Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps the zoom down by one camera step, never below 1, and shows it as step/maximum rather
     * than on the 0 to 10 scale.
     */
    public void zoommenos(View view) {
        if (encendida) {
            zoomactual = zoomactual -1 ;
            if (zoomactual < 1) zoomactual = 1;
            Toast.makeText(getApplicationContext(), "Zoom " + zoomactual+"/"+maxZoomLevel, Toast.LENGTH_SHORT).show();
            try {startCamara();} catch (IOException ex) {}
            try {startCamara();} catch (IOException ex) {}
            TextView txzoo = (TextView) findViewById(R.id.textView2);
            txzoo.setText("Z: "+zoomactual+"/"+maxZoomLevel);
        } else  Toast.makeText(getApplicationContext(), "D\u00E9le primero a comenzar", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the address in TextoPubli with whatever app handles ACTION_VIEW.
     */
    public void publicidad(View view){
        String url  = TextoPubli;
        Intent intenpubli = new Intent(Intent.ACTION_VIEW);
        intenpubli.setData(Uri.parse(url));
        startActivity(intenpubli);
    }

    /**
     * Asks before leaving the app; only Sí opens the instructions page in an external viewer.
     */
    public void publicidad2(View view) {
        AlertDialog.Builder creador = new AlertDialog.Builder(this);
        View vistado2 = getLayoutInflater().inflate(R.layout.activity_diadia, null);
        TextView texti2 = (TextView) vistado2.findViewById(R.id.atitu);
        texti2.setText(Html.fromHtml("Las instrucciones est\u00E1n alojadas en una p\u00E1gina web externa.<br>\u00BFDesea verlas?"));
        final Button button2 = (Button) vistado2.findViewById(R.id.aboton2);
        button2.setText("No");
        final Button button3 = (Button) vistado2.findViewById(R.id.aboton3);
        button3.setText("S\u00ED");
        EditText editto2 = (EditText) vistado2.findViewById(R.id.adato);
        editto2.setVisibility(View.INVISIBLE);
        editto2.setFocusable(false);
        creador.setView(vistado2);
        final AlertDialog dialogo = creador.create();
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                dialogo.dismiss();
                return;
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                String url  = "http://instrucciones.example/transportador-de-angulos-en-obra.html" ;
                Intent intenpubli = new Intent(Intent.ACTION_VIEW);
                intenpubli.setData(Uri.parse(url));
                startActivity(intenpubli);

                dialogo.dismiss();
            }
        });
        dialogo.show();
    }

    /**
     * Writes the JPEG bytes prepared by the picture callback to ruta_fotos + fichero off the main
     * thread and reports percent progress to pDialog. Back on the main thread it then confirms and
     * offers to open the file, or reports the failure. A new instance is created for each shot.
     */
    class MiTareaAsincronaDialog extends AsyncTask<String, Integer, Boolean> {
        int estouen = 1;

        @Override
        protected Boolean doInBackground(String... params) {
            byte[] bufferArray;
            // Reads the shared ostream field that the picture callback filled just before execute.
            bufferArray = ostream.toByteArray();
            int maxtamano = 512;
            int tamano = bufferArray.length;
            int posicion = 0;
            boolean escrito = true;
            // fotear set this false before the capture and refuses new shots until it is set back
            // to true here, even after a write failure.
            try {
                File f = new File(ruta_fotos + fichero);
                f.createNewFile();
                fout = new FileOutputStream(f);

                // Escribe por bloques para ir mostrando el progreso
                for (;; ) {
                    // Progress is computed before each block. Example with 1300 bytes: blocks of
                    // 512, 512 and 276 report 0, 39 and 78 percent, then posicion 1536 passes the
                    // end and the file is closed.
                    if (posicion >= bufferArray.length) {
                        fout.close();
                        break;
                    }
                    // tamano counts the bytes still left, so the last, shorter block writes
                    // exactly the remainder.
                    if (tamano < maxtamano) {
                        fout.write(bufferArray, posicion, tamano);
                    } else {
                        fout.write(bufferArray, posicion, maxtamano);
                        tamano -= maxtamano;
                    }

                    double elporciento = 100.0 * posicion / bufferArray.length;
                    if (elporciento > 100) elporciento = 100;
                    publishProgress((int) elporciento);

                    posicion = posicion + maxtamano;
                }
            } catch (Exception e) {
                // On any failure the stream is closed if one was opened, and the result is
                // reported as false.
                if (fout != null) try { fout.close(); } catch (IOException ex) {}
                escrito = false;
            }
            asegurando = true;
            // True only when the whole file was written; only then is the file viewer offered.
            return escrito;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with each value passed to publishProgress.
            int progreso = values[0].intValue();
            pDialog.setProgress(progreso);
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog built in the picture callback, starting from 0.
            pDialog.setProgress(0);
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed on both outcomes before the result toast.
            pDialog.dismiss();
            if (result) {
                Toast.makeText(getApplicationContext(), "Guardado en " + ruta_fotos + fichero, Toast.LENGTH_SHORT).show();
                mostrarfoto();
            } else {
                Toast.makeText(getApplicationContext(), "No se pudo guardar " + ruta_fotos + fichero, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it only shows a toast and does
         * not dismiss pDialog.
         */
        @Override
        protected void onCancelled() {
            Toast.makeText(Angulos.this, "Cancelado",
                    Toast.LENGTH_SHORT).show();
        }
    }
}

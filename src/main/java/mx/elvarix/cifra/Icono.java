/*
 * Draws one of five line icons chosen at construction, scaling a 24-unit design grid to the
 * largest centered square that fits the view. color changes the stroke color and requests a
 * redraw. onDraw reuses one Paint, Path and RectF across draws, so it resets the style and path
 * the branches rely on before drawing. Any tipo outside the constants draws the gear.
 */
package mx.elvarix.cifra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Íconos de línea dibujados a mano con Canvas.
 */
public final class Icono extends View {
    public static final int CALENDARIO = 0;
    public static final int RESUMEN    = 1;
    public static final int TICKETS    = 2;
    public static final int AJUSTES    = 3;
    public static final int MAS        = 4;

    /**
     * Fixed for the life of the view; onDraw switches on it.
     */
    private final int  tipo;
    /**
     * Drawing objects live in fields so onDraw allocates none of them per frame.
     */
    private final Paint paint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path     = new Path();
    private final RectF rect    = new RectF();

    public Icono(Context c, int tipo) {
        super(c);

        this.tipo = tipo;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Ui.TENUE);
    }

    /** Cambia el color del trazo y vuelve a dibujar. */
    public void color(int color) {
        paint.setColor(color);
        // invalidate schedules onDraw, which picks up the new color.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas cv) {
        // Se dibuja dentro de un cuadrado centrado para no deformarse si el
        // View no quedó exactamente cuadrado.
        float lado = Math.min(getWidth(), getHeight());
        float x    = (getWidth()  - lado) / 2f;
        float y    = (getHeight() - lado) / 2f;
        // One grid unit: in a 48x64 px view, lado is 48, y is 8 and s is 2, so the stroke below is
        // 4 px wide.
        float s    = lado / 24f;

        paint.setStrokeWidth(2f * s);
        // Set back to STROKE on every draw because the calendar branch leaves the shared paint on
        // FILL.
        paint.setStyle(Paint.Style.STROKE);
        // Without reset the shared path would still hold the previous draw's segments.
        path.reset();

        switch (tipo) {
            case CALENDARIO:
                // Hoja de calendario.
                rect.set(x + 3f * s, y + 5f * s, x + 21f * s, y + 21f * s);
                cv.drawRoundRect(rect, 2.5f * s, 2.5f * s, paint);
                cv.drawLine(x + 3f * s, y + 10f * s, x + 21f * s, y + 10f * s, paint);
                cv.drawLine(x + 8f * s, y + 3f * s, x + 8f * s, y + 7f * s, paint);
                cv.drawLine(x + 16f * s, y + 3f * s, x + 16f * s, y + 7f * s, paint);
                // Tres puntitos de día, dos filas.
                paint.setStyle(Paint.Style.FILL);
                // Dot centers fall at x 8, 12, 16 and y 14, 18, all below the header line at 10.
                for (int fila = 0; fila < 2; fila++)
                    for (int col = 0; col < 3; col++)
                        cv.drawCircle(x + (8 + col * 4) * s, y + (14 + fila * 4) * s, 1.1f * s, paint);
                break;

            case TICKETS:
                // Ticket de compra con picos abajo y renglones.
                path.moveTo(x + 5f * s, y + 3f * s);
                path.lineTo(x + 19f * s, y + 3f * s);
                path.lineTo(x + 19f * s, y + 21f * s);
                // Bottom edge zigzags right to left: from (19,21), odd indices rise to y 19 and
                // even ones return to 21, steps of about 2.33 units, ending at (5,21) before close
                // joins back to (5,3).
                float[] picos = { 19f, 16.67f, 14.33f, 12f, 9.67f, 7.33f, 5f };
                for (int i = 1; i < picos.length; i++) {
                    float px = x + picos[i] * s;
                    float py = y + (i % 2 == 1 ? 19f : 21f) * s;
                    path.lineTo(px, py);
                }
                path.close();
                cv.drawPath(path, paint);
                cv.drawLine(x + 8.5f * s, y + 8f * s, x + 15.5f * s, y + 8f * s, paint);
                cv.drawLine(x + 8.5f * s, y + 12f * s, x + 15.5f * s, y + 12f * s, paint);
                cv.drawLine(x + 8.5f * s, y + 16f * s, x + 12.5f * s, y + 16f * s, paint);
                break;

            case MAS:
                // Cuadrícula de cuatro cuadritos.
                float[][] esq = { { 3.5f, 3.5f }, { 13.5f, 3.5f }, { 3.5f, 13.5f }, { 13.5f, 13.5f } };
                for (float[] o : esq) {
                    rect.set(x + o[0] * s, y + o[1] * s, x + (o[0] + 7f) * s, y + (o[1] + 7f) * s);
                    cv.drawRoundRect(rect, 1.8f * s, 1.8f * s, paint);
                }
                break;

            case RESUMEN:
                // Casa: techo triangular y cuerpo.
                path.moveTo(x + 3f * s, y + 11f * s);
                path.lineTo(x + 12f * s, y + 3.5f * s);
                path.lineTo(x + 21f * s, y + 11f * s);
                path.moveTo(x + 5.5f * s, y + 9.5f * s);
                path.lineTo(x + 5.5f * s, y + 20.5f * s);
                path.lineTo(x + 18.5f * s, y + 20.5f * s);
                path.lineTo(x + 18.5f * s, y + 9.5f * s);
                path.moveTo(x + 10f * s, y + 20.5f * s);
                path.lineTo(x + 10f * s, y + 14.5f * s);
                path.lineTo(x + 14f * s, y + 14.5f * s);
                path.lineTo(x + 14f * s, y + 20.5f * s);
                cv.drawPath(path, paint);
                break;

            case AJUSTES:
            default:
                // Engrane: disco con dientes y un hueco al centro.
                float cx = x + 12f * s, cy = y + 12f * s;
                // Eight teeth at 45 degree steps, each a radial stroke from radius 7 to 9.5, just
                // outside the 6.5 ring.
                for (int i = 0; i < 8; i++) {
                    double ang = i * (Math.PI / 4);
                    float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
                    cv.drawLine(cx + cos * 7f * s, cy + sin * 7f * s,
                                cx + cos * 9.5f * s, cy + sin * 9.5f * s, paint);
                }
                cv.drawCircle(cx, cy, 6.5f * s, paint);
                cv.drawCircle(cx, cy, 2.5f * s, paint);
                break;
        }
    }
}

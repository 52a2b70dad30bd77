/*
 * Paints brush strokes into the bound framebuffer, keeps them as replayable stamp lists in a
 * five-entry undo history, and composites an image texture through the resulting mask. Input
 * arrives as Sample objects in pendingSamples. Depending on updateMode, draw() turns them into
 * Stamp records and GL draws, or runs an undo, a redo or a full replay, and it resets updateMode
 * to NONE after each redraw pass. commitStroke moves a finished stroke onto undoStack, and
 * flushStroke keeps a baseline texture in renderTarget that redrawHistory draws before replaying
 * the strokes. During the CUT_OUT step stamps are not recorded; their bounds and outline are
 * collected instead, so finishCutOutMask can fill the enclosed polygon and applyMask can crop the
 * image. The helpers share mutable state (currentStamp, brushSize, modelMatrix, brushMode,
 * currentBrush), which must be set before each helper runs.
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Pair;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderLibrary;
import com.norvero.deleo.ShaderProgram;
import com.norvero.deleo.Utils;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.Color3;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;
import com.norvero.deleo.triangulation.PathList;
import com.norvero.deleo.triangulation.Triangles;
import com.norvero.deleo.triangulation.Triangulator;
import com.norvero.deleo.triangulation.Vertex2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EraserEffect implements Effect {

    /**
     * Pairs a mesh with the shader that draws it; CIRCLE and SOFT share one circle mesh, and
     * CIRCLE and SQUARE share one shader.
     */
    public static class Brush {
        public Mesh mesh;
        public ShaderProgram shader;
        public BrushType type;

        public Brush(BrushType bt, ShaderProgram shp, Mesh msh) {
            type = bt;
            shader = shp;
            mesh = msh;
        }
    }

    public enum BrushType {
        SQUARE, CIRCLE, SOFT
    }

    /**
     * One recorded draw call, holding enough brush state to repeat it later; replayStroke swaps
     * these values into the effect before drawing.
     */
    class Stamp {
         public float size;
         public float width;
         public float angle;
         public float opacity;
         public PointF position;
         public BrushType brushType;
         public BrushMode brushMode;
         public LineType lineType;
         public Mesh mesh;

         /**
          * Segment stamp: the mesh is given here, and width and angle place it in
          * applyStrokeTransform.
          */
         public Stamp(Mesh mesh, float size, float opacity, float width, PointF position, float angle) {
            this.mesh = mesh;
            this.size = size;
            this.width = width;
            this.position = position;
            this.angle = angle;
            this.opacity = opacity;
            lineType = LineType.LINE;
        }

        /**
         * Point stamp: mesh, width and angle stay unset; addPoint assigns the mesh right after
         * construction.
         */
        public Stamp(float size, float opacity, PointF position) {
            this.size = size;
            this.position = position;
            this.opacity = opacity;
            lineType = LineType.POINT;
        }
    }

    /**
     * Raw input. An end of null marks a single point; otherwise start to end is a segment whose
     * angle and width drive the segment mesh and transform.
     */
    public static class Sample {
        public PointF start;
        public PointF end;
        public float width = 0;
        public float angle = 0;

        public Sample(PointF st) {
            start = st;
        }

        public Sample(PointF st, PointF end, float ang, float wdh) {
            start = st;
            this.end = end;
            angle = ang;
            width = wdh;
        }
    }

    /**
     * Builds the quad that draw() uses to composite the image through the mask; until this runs,
     * quadMesh is null and draw() skips that branch.
     */
    public void setSize(float width, float height) {
        float[] quad = Utils.rectVertices(new RectF(0,0,width, height));
        quadMesh = new Mesh(quad, Utils.quadTexCoords, Utils.quadIndices);
    }

    /**
     * Size uses the same units as defaultSize; commitPendingSamples divides it by the canvas scale
     * and by scale to get brushSize.
     */
    public static class BrushSettings {
        /**
         * Example: a screenSize of 1000 gives 750, so the default size is 225.
         */
        public static final int defaultSize = (int) (0.75f * Utils.screenSize);
        public float size;
        public float opacity;

        public BrushSettings() {
            size = defaultSize * 0.3f;
            opacity = 1f;
        }

        public void copyFrom(BrushSettings bs) {
            size = bs.size;
            opacity = bs.opacity;
        }

        public void resetDefaults() {
            size = defaultSize * 0.3f;
            opacity = 1f;
        }

        //0-1 -> opacity
        public void setOpacity(float op) {
            opacity = op;
            // Opacity is never stored as zero; an input of zero becomes 0.01.
            if(opacity == 0) opacity = 0.01f;
        }

        // 0-1 -> size
        public void setSize(float s) {
            size = Utils.remap(0,1,1,defaultSize,s);
            // A result of exactly zero is raised to one.
            if(size == 0) size = 1;
        }
    }

    private GraphicalHandler handler;

    public enum BrushMode {
        ERASE, DRAW
    }

    public enum LineType {
        POINT, LINE
    }

    public Brush currentBrush;
    /**
     * initBrushes fills this once with one entry per BrushType, so a lookup by a stamp's brushType
     * always finds a brush.
     */
    public Map<BrushType, Brush> brushes;
    /**
     * Diameter in canvas units, read by every draw helper. commitPendingSamples sets it, and
     * replayStroke also sets it and leaves it at the last replayed stamp's size.
     */
    public float brushSize;

    /**
     * Stamps of the stroke in progress; commitStroke hands this list to undoStack and starts a new
     * one.
     */
    private ArrayList<Stamp> currentStamps = new ArrayList<>();
    /**
     * Read by applyStrokeTransform and both uniform setters, so it must be assigned before they
     * run.
     */
    private Stamp currentStamp;

    /**
     * Drained by commitPendingSamples when draw() runs with updateMode NEW; nothing in this class
     * adds to it.
     */
    public ArrayList<Sample> pendingSamples = new ArrayList<>();
    public Mesh quadMesh;

    public BrushMode brushMode = BrushMode.ERASE;
    public BrushSettings brushSettings = new BrushSettings();

    /**
     * draw() picks this shader for its compositing branch during CUT_OUT. Outside that step
     * nothing here sets it, so it has to be assigned before draw() reaches that branch.
     */
    public ShaderProgram activeShader;
    public ShaderProgram shaderNormal;
    public ShaderProgram shaderInverse;
    public Matrix4 projection = Matrix4.identity();
    public Matrix4 modelMatrix = Matrix4.identity();
    /**
     * Holds the baseline image that redrawHistory draws first when copyPending is set.
     */
    private RenderTarget renderTarget = new RenderTarget();
    public int textureId;
    public int maskTextureId;
    /**
     * Set by flushStroke once renderTarget holds a baseline; only reset clears it.
     */
    private boolean copyPending = false;

    /**
     * Each entry is one non-empty stroke, oldest first; commitStroke caps the stack at five
     * entries.
     */
    public LinkedList<ArrayList<Stamp>> undoStack = new LinkedList<>();
    public LinkedList<ArrayList<Stamp>> redoStack = new LinkedList<>();
    public boolean needsClear = true;
    /**
     * When true, draw() renders stamps into the bound framebuffer; when false, it composites
     * through the mask, provided quadMesh exists.
     */
    public boolean needsRedraw = true;
    /**
     * Makes flushStroke copy the image target into renderTarget even when history exists, then
     * return early.
     */
    public boolean forceRedraw = false;
    public boolean pointerMode = false;
    public float scale = 1;
    public boolean strokeOpen = false;
    /**
     * Read once per redraw pass of draw(), then set to NONE.
     */
    public UpdateMode updateMode = UpdateMode.NEW;
    /**
     * After finishCutOutMask these hold the leftmost, rightmost, lowest-y and highest-y segment
     * starts, in that order, relative to cutOutMin.
     */
    public Geometry.Vec3 cutOutCorners[] = new Geometry.Vec3[4];
    public boolean finishCut = false;
    private ArrayList<Sample> cutOutSamples = new ArrayList<>();

    /**
     * Starts high so the first sample lowers it, and draw() restores these values when it clears
     * during CUT_OUT. A max of (0, 0) tells applyMask that no cut-out bounds exist.
     */
    private Geometry.Vec3 cutOutMin = new Geometry.Vec3(10000,10000,0);
    private Geometry.Vec3 cutOutMax = new Geometry.Vec3();
    /**
     * Scales the crop size and offsets in applyMask, which resets it to 1 unless keepScale is set.
     */
    public float maskScale = 1;
    public boolean keepScale = false;
    public Color3 texColor = new Color3(1,1,1);

    public interface ListListener {
        void onListChanged(ListName list, boolean isEmpty);
    }

    public ListListener listener;

    public enum ListName {
        REDO, UNDO
    }

    public enum UpdateMode {
        REDO, UNDO, NEW, RESTORE, NONE
    }

    /**
     * initBrushes must run here because reset, replayStroke and commitPendingSamples look up
     * brushes.
     */
    public EraserEffect() {
        shaderNormal = ShaderLibrary.getInstance().getShader(ShaderLibrary.MASK);
        shaderInverse = ShaderLibrary.getInstance().getShader(ShaderLibrary.INVERSE_MASK);
        handler = GraphicalHandler.instance;
        for(int i = 0; i < 4; ++i)
            cutOutCorners[i] = new Geometry.Vec3();
        initBrushes();
    }

    @Override
    public void reset() {
        // Returns to the circle eraser with default settings and empty history; clearing
        // copyPending stops redrawHistory from drawing the old baseline.
        brushMode = BrushMode.ERASE;
        currentBrush = brushes.get(BrushType.CIRCLE);
        brushSettings.resetDefaults();
        needsClear = true;
        currentStamps.clear();
        pendingSamples.clear();
        clearHistory();
        copyPending = false;
    }

    @Override
    public void initialize() {

    }

    /**
     * Draws one brush footprint centred on position at brushSize, so brushSize must already be
     * set. The stamp is recorded only outside CUT_OUT and when not previewing, which keeps those
     * dabs out of undo replay.
     */
    public void addPoint(PointF position) {
        Stamp stamp = new Stamp(brushSize, brushSettings.opacity, position);
        stamp.mesh = currentBrush.mesh;
        stamp.brushType = currentBrush.type;
        stamp.brushMode = brushMode;

        if(StepControl.instance.currentStep != StepControl.Step.CUT_OUT) {
            if(!Renderer.instance.previewing)
                currentStamps.add(stamp);
        }

        // Must be set before the uniform setters, which read its position and type through
        // applyStrokeTransform.
        currentStamp = stamp;

        // Soft brushes use the shader with hardness and opacity uniforms; the other brushes use
        // alpha and radius.
        if(currentBrush.type == BrushType.SOFT)
            setBrushUniforms(null);
        else setBrushUniforms();

        stamp.mesh.bind(currentBrush.shader.getProgram());
        stamp.mesh.draw();
    }

    /**
     * Builds a segment's four corners for the square brush, relative to sample.start, because
     * applyStrokeTransform only translates square segments. Each angle range picks two opposite
     * corners of the square at start and the matching corners at end. Example: brushSize 20, angle
     * 45 and an end 30,30 from start give -10,-10, 10,10, 40,40, 20,20.
     */
    private Mesh buildQuad(Sample sample) {
        float[] quad = new float[1];
        PointF position = Utils.relativePoint(sample.end, sample.start);
        float angle = sample.angle;
        float halfSize = brushSize / 2f;

        // right down
        if(angle >= 0 && angle <= 90) {
            quad = new float[] {
                    -halfSize, -halfSize,
                    halfSize, halfSize,
                    position.x + halfSize, position.y + halfSize,
                    position.x - halfSize, position.y - halfSize,
            };
        }

        // right up
        if(angle < 0 && angle >= -90) {
            quad = new float[] {
                    halfSize, -halfSize,
                    -halfSize, halfSize,
                    position.x - halfSize, position.y + halfSize,
                    position.x + halfSize, position.y - halfSize,
            };
        }

        // left down
        if(angle > 90 && angle <= 180) {
            quad = new float[] {
                    position.x + halfSize, position.y - halfSize,
                    position.x - halfSize, position.y + halfSize,
                    -halfSize, halfSize,
                    halfSize, -halfSize,
            };
        }

        // left up
        if(angle < -90 && angle > -180) {
            quad = new float[] {
                    position.x - halfSize, position.y - halfSize,
                    position.x + halfSize, position.y + halfSize,
                    halfSize, halfSize,
                    -halfSize, -halfSize,
            };
        }

        // Built without indices, unlike the full quad in setSize.
        return new Mesh(quad, Utils.quadTexCoords);
    }

    private void initBrushes() {
        brushes = new HashMap<>();

        ShaderProgram shpCircle = ShaderLibrary.getInstance().getShader(ShaderLibrary.BRUSH);
        ShaderProgram shpSoft = ShaderLibrary.getInstance().getShader(ShaderLibrary.SOFT_BRUSH);
        Mesh mshCircle = Mesh.circle(360, 0.5f);

        brushes.put(BrushType.CIRCLE, new Brush(BrushType.CIRCLE, shpCircle ,mshCircle));
        brushes.put(BrushType.SQUARE, new Brush(BrushType.SQUARE, shpCircle, new Mesh(Utils.quadVertices, Utils.quadTexCoords)));
        brushes.put(BrushType.SOFT, new Brush(BrushType.SOFT, shpSoft,mshCircle));

        // Starts as the circle eraser, the same state reset returns to.
        currentBrush = brushes.get(BrushType.CIRCLE);
        brushMode = BrushMode.ERASE;
    }

    /**
     * Uniforms for the circle and square shader. applyStrokeTransform must run before modelM is
     * set, because it rebuilds modelMatrix from currentStamp.
     */
    private void setBrushUniforms() {
        ShaderProgram program = currentBrush.shader;
        program.use();

        program.setUniform("projM", projection);

        applyStrokeTransform();
        program.setUniform("modelM", modelMatrix);

        // DRAW inverts opacity: 0.3 gives an alpha of 0.7, while ERASE passes 0.3 unchanged.
        program.setUniform( "alpha",
                brushMode == BrushMode.ERASE ? brushSettings.opacity : 1 - brushSettings.opacity);
        program.setUniform("radius", brushSize / 2);
        program.setUniform("pointerAlpha", brushSettings.opacity);
        program.setUniform("center", currentStamp.position.x, currentStamp.position.y);
        program.setUniform("pointerMode", pointerMode ? 1 : 0);
        // One shader serves both hard brushes, so this flag tells them apart.
        program.setUniform("pointerType", currentBrush.type == BrushType.SQUARE ? 1 : 0);
    }

    // uniforms of the soft brush shader
    private void setBrushUniforms(PointF center) {
        ShaderProgram program = currentBrush.shader;
        program.use();

        program.setUniform("projM", projection);

        applyStrokeTransform();
        program.setUniform("modelM", modelMatrix);

        program.setUniform("hardness", 0.05f);
        program.setUniform("opacity", brushSettings.opacity);
        program.setUniform("radius", brushSize / 2);
        program.setUniform("center", currentStamp.position.x, currentStamp.position.y);
        program.setUniform("pointerMode", pointerMode ? 1 : 0);
    }

    @Override
    public void draw() {
        // Cut-out outlines always use erase mode, whatever mode was chosen.
        if(StepControl.instance.currentStep == StepControl.Step.CUT_OUT)
            brushMode = BrushMode.ERASE;

        if(needsRedraw) {
            if (needsClear) {
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Clearing the mask also drops the old cut-out extents, so the bounds start again
                // from their starting values.
                if(StepControl.instance.currentStep == StepControl.Step.CUT_OUT) {
                    cutOutMin.set(10000,10000,0);
                    cutOutMax.set(0, 0, 0);
                }

                needsClear = false;
            }

            switch (updateMode) {
                case NEW:
                    commitPendingSamples();
                    break;
                case UNDO:
                    undo();
                    break;
                case REDO:
                    redo();
                    break;
                case RESTORE:
                    redrawHistory();
                    break;
            }

            // An area needs three or more samples to outline it; with fewer, the flag is still
            // cleared but the samples are kept.
            if(finishCut) {
                if(cutOutSamples.size() > 2) {
                    finishCutOutMask();
                    cutOutSamples.clear();
                }
                finishCut = false;
            }
            // Reset so the same undo or redo is not repeated on the next pass.
            updateMode = UpdateMode.NONE;
        } else if(quadMesh != null){
            // The inverse shader is used whenever maskCutOutEffect reports a mask type other than
            // NONE.
            if(StepControl.instance.currentStep == StepControl.Step.CUT_OUT)
                activeShader = Renderer.instance.maskCutOutEffect.getMaskType() == MaskCutOutEffect.MaskType.NONE ?
                        shaderNormal : shaderInverse;

            bindMaskUniforms();
            quadMesh.bind(activeShader.getProgram());
            quadMesh.draw();
        }
    }

    /**
     * Binds the image to texture unit 0 and the mask to unit 1. In CUT_OUT, a textureId of -1
     * switches the shader to the flat texColor.
     */
    private void bindMaskUniforms() {
        activeShader.use();
        activeShader.setTexture("Texture", 0, textureId);
        activeShader.setTexture( "Mask", 1, maskTextureId);
        activeShader.setUniform("projM", projection);
        activeShader.setUniform("modelM", modelMatrix);
        if(StepControl.instance.currentStep == StepControl.Step.CUT_OUT) {
            activeShader.setUniform("useColor", textureId == -1 ? 1 : 0);
            activeShader.setUniform("texColor", texColor.r, texColor.g, texColor.b);
        }
    }

    /**
     * Turns each pending sample into GL draws. A point becomes one dab; a segment becomes a quad
     * plus a dab at each end, so segment ends take the brush's own shape.
     */
    private void commitPendingSamples() {
        if(pendingSamples.isEmpty()) return;
        // In CUT_OUT the brush stays 25 units on screen at any zoom; otherwise the chosen size is
        // divided by zoom and by scale. Example: size 225, canvas scale 1.5 and scale 1 give 150.
        brushSize = StepControl.instance.currentStep == StepControl.Step.CUT_OUT ?
                25f / Renderer.instance.canvas.transform.scale :
                brushSettings.size / Renderer.instance.canvas.transform.scale / scale;


        BrushType bt = currentBrush.type;
        for(Sample sample : pendingSamples) {
            if(sample.end == null) {
                addPoint(sample.start);
                continue;
            }


            // Only the square brush gets its own quad per segment; circle and soft segments reuse
            // the square brush's mesh, which applyStrokeTransform stretches for circles.
            Mesh mesh = bt == BrushType.SQUARE ? buildQuad(sample) : brushes.get(BrushType.SQUARE).mesh;

            Stamp stamp = new Stamp(mesh, brushSize, brushSettings.opacity,
                    sample.width, sample.start, sample.angle);
            stamp.brushMode = brushMode;
            stamp.brushType = bt;

            if(StepControl.instance.currentStep != StepControl.Step.CUT_OUT && !Renderer.instance.previewing)
                currentStamps.add(stamp);

            currentStamp = stamp;
            setBrushUniforms();

            stamp.mesh.bind(currentBrush.shader.getProgram());
            stamp.mesh.draw();

            // The end dabs are drawn after the segment, and each is recorded as a stamp of its
            // own.
            addPoint(sample.start);
            addPoint(sample.end);
        }

        // Cut-out bounds and outline take the whole batch before it is cleared below.
        if(StepControl.instance.currentStep == StepControl.Step.CUT_OUT) {
            updateCutOutBounds();
            cutOutSamples.addAll(pendingSamples);
        }


        pendingSamples.clear();
    }

    /**
     * Grows the cut-out box by half the brush size around every sample point, then clamps min to
     * at least 0 and max to at most the image size minus one. Example: brushSize 20 and a start at
     * 5,40 lower min.x to -5, which is then clamped to 0.
     */
    private void updateCutOutBounds() {
        float halfSize = brushSize / 2;
        for(Sample s : pendingSamples) {
            if(s.start != null) {
                if (s.start.x + halfSize > cutOutMax.x)
                    cutOutMax.x = s.start.x + halfSize;
                if (s.start.x - halfSize < cutOutMin.x)
                    cutOutMin.x = s.start.x - halfSize;

                if (s.start.y + halfSize > cutOutMax.y)
                    cutOutMax.y = s.start.y + halfSize;
                if (s.start.y - halfSize < cutOutMin.y)
                    cutOutMin.y = s.start.y - halfSize;
            }

            if(s.end != null) {
                if (s.end.x + halfSize > cutOutMax.x)
                    cutOutMax.x = s.end.x + halfSize;
                if (s.end.x - halfSize < cutOutMin.x)
                    cutOutMin.x = s.end.x - halfSize;

                if (s.end.y + halfSize > cutOutMax.y)
                    cutOutMax.y = s.end.y + halfSize;
                if (s.end.y - halfSize < cutOutMin.y)
                    cutOutMin.y = s.end.y - halfSize;
            }
        }

        if(cutOutMin.x < 0)
            cutOutMin.x = 0;
        if(cutOutMin.y < 0)
            cutOutMin.y = 0;

        Renderer r = Renderer.instance;
        if(cutOutMax.x > r.imageWidth-1)
            cutOutMax.x = r.imageWidth-1;
        if(cutOutMax.y > r.imageHeight-1)
            cutOutMax.y = r.imageHeight-1;

    }

    /**
     * Closes the recorded outline into a polygon from each segment's end plus the first sample's
     * start, triangulates it and fills it with alpha 1 using the current brush shader. It also
     * stores the four extreme segment starts, shifted into cut-out box coordinates.
     */
    private void finishCutOutMask() {
        ArrayList<Vertex2> vertices = new ArrayList<>();
        // Extreme starting values, so the first segment start replaces each one.
        cutOutCorners[0].x = 100000;
        cutOutCorners[1].x = -100000;
        cutOutCorners[2].y = 100000;
        cutOutCorners[3].y = -100000;
        for (Sample s : cutOutSamples) {
            if (s.end != null) {
                vertices.add(new Vertex2(s.end.x, s.end.y));

                if(cutOutCorners[0].x > s.start.x) {
                    cutOutCorners[0].x = s.start.x;
                    cutOutCorners[0].y = s.start.y;
                }

                if(cutOutCorners[1].x < s.start.x) {
                    cutOutCorners[1].x = s.start.x;
                    cutOutCorners[1].y = s.start.y;
                }

                if(cutOutCorners[2].y > s.start.y) {
                    cutOutCorners[2].x = s.start.x;
                    cutOutCorners[2].y = s.start.y;
                }

                if(cutOutCorners[3].y < s.start.y) {
                    cutOutCorners[3].x = s.start.x;
                    cutOutCorners[3].y = s.start.y;
                }
            }
        }

        // Corners are clamped into the w by h box; for example, a corner at x 120 with min.x 20
        // and w 90 becomes 100, then 89.
        int w = (int) (cutOutMax.x - cutOutMin.x);
        int h = (int) (cutOutMax.y - cutOutMin.y);
        for(int i = 0; i < 4; ++i) {
            cutOutCorners[i].x -= cutOutMin.x;
            cutOutCorners[i].y -= cutOutMin.y;

            if(cutOutCorners[i].x < 0) cutOutCorners[i].x = 0;
            if(cutOutCorners[i].y < 0) cutOutCorners[i].y = 0;
            if(cutOutCorners[i].x > w-1) cutOutCorners[i].x = w-1;
            if(cutOutCorners[i].y > h-1) cutOutCorners[i].y = h-1;
        }

        // close the outline with the first sample
        Sample first = cutOutSamples.get(0);
        vertices.add(new Vertex2(first.start.x, first.start.y));

        ArrayList<Triangles> tris;
        // If triangulation throws, nothing is filled and only the stroked outline stays in the
        // mask.
        try {
            tris = Triangulator.triangulate(new PathList(vertices));
        } catch (Exception e) {
            return;
        }

        ShaderProgram program = currentBrush.shader;
        Mesh mesh = Utils.meshFromTriangles(tris);
        // Identity, because the outline vertices are taken directly from the sample positions.
        modelMatrix.setIdentity();
        program.use();
        program.setUniform("projM", projection);
        program.setUniform("modelM", modelMatrix);
        program.setUniform( "alpha", 1f);
        mesh.bind(program.getProgram());
        mesh.draw();
    }

    /**
     * Rebuilds the mask from scratch: clear it, draw the baseline texture if there is one, then
     * replay every stroke in undoStack, oldest first.
     */
    private void redrawHistory() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        Renderer r = Renderer.instance;
        if(copyPending) {
            modelMatrix.setIdentity();
            r.renderPass.mesh = r.screenQuad;
            r.renderPass.modelMatrix = modelMatrix;
            r.renderPass.projectionMatrix = projection;
            r.renderPass.textureId = renderTarget.textureId;
            r.renderPass.onDraw();
        }

        boolean needFlush = false;
        for(ArrayList<Stamp> l : undoStack) {
            // Judged by its first stamp, a fully opaque or soft stroke is drawn stamp by stamp.
            // Any other stroke is rendered into strokeTarget first and then drawn once as a single
            // texture, with a blend chosen by its mode.
            if(l.get(0).opacity == 1 || l.get(0).brushType == BrushType.SOFT)
                replayStroke(l);
            else {
                r.strokeTarget.render(new StrokeCallback(this, l));

                if(l.get(0).brushMode == BrushMode.DRAW) {
                    // DRAW scales the destination by one minus the stroke colour, so 0.6 over 1
                    // leaves 0.4; ERASE adds the stroke colour instead.
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                } else {
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                }
                modelMatrix.setIdentity();

                r.renderPass.mesh = r.screenQuad;
                r.renderPass.modelMatrix = modelMatrix;
                r.renderPass.projectionMatrix = projection;
                r.renderPass.textureId = r.strokeTarget.textureId;
                r.renderPass.onDraw();

                // Restores the default blend before the next stroke.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                needFlush = true;
            }

        }

        // strokeTarget is cleared once at the end, and only if a layered stroke used it.
        if(needFlush) {
            r.strokeTarget.render(new ClearStrokeCallback());
        }
    }

    /**
     * Renders the image into rt, cropped to the cut-out box and sampled through the mask, at
     * maskScale. Bounds come from maskCutOutEffect when it has a mask type; otherwise from
     * updateCutOutBounds, or the whole image with a filled mask if no bounds were ever recorded.
     */
    public void applyMask(RenderTarget rt) {
        Renderer r = Renderer.instance;

        if(r.maskCutOutEffect.getMaskType() != MaskCutOutEffect.MaskType.NONE) {
            Pair<PointF, PointF> quad = r.maskCutOutEffect.getMaskBounds();
            cutOutMin.set(quad.first.x, quad.first.y, 0);
            cutOutMax.set(quad.second.x, quad.second.y, 0);
            if(cutOutMin.x < 0)
                cutOutMin.x = 0;
            if(cutOutMin.y < 0)
                cutOutMin.y = 0;
            if(cutOutMax.x > r.imageWidth-1)
                cutOutMax.x = r.imageWidth-1;
            if(cutOutMax.y > r.imageHeight-1)
                cutOutMax.y = r.imageHeight-1;

            if(!keepScale)
                maskScale = 1;
        } else {
            // A max of (0, 0) means no cut-out was drawn, so the whole image is used.
            if (cutOutMax.x == 0 && cutOutMax.y == 0) {
                cutOutMin.set(0, 0,0);
                cutOutMax.set(r.imageWidth, r.imageHeight, 0);
                cutOutCorners[0].set(0,0, 0);
                cutOutCorners[1].set(r.imageWidth - 1, 0, 0);
                cutOutCorners[2].set(0,r.imageHeight - 1, 0);
                cutOutCorners[3].set(r.imageWidth - 1, r.imageHeight - 1, 0);

                r.maskTarget.render(new FillMaskCallback());

                if(!keepScale)
                    maskScale = 1;
            }
        }

        // Example: min 100,50, max 300,250 and maskScale 0.5 give a 100 by 100 target with offsets
        // 50 and 25.
        int w = (int) ((cutOutMax.x - cutOutMin.x) * maskScale);
        int h = (int) ((cutOutMax.y - cutOutMin.y) * maskScale);
        rt.resize(w, h);

        ShaderProgram shaderMask = ShaderLibrary.getInstance().getShader(ShaderLibrary.CUT_OUT_MASK);
        Matrix4 projm = Matrix4.ortho(0,w,0,h,0,1);
        float[] quad = Utils.rectVertices(new RectF(0,0,w,h));
        Mesh msh = new Mesh(quad, Utils.quadTexCoords);
        shaderMask.use();
        shaderMask.setUniform("projM", projm);
        shaderMask.setTexture("Texture", 0, r.imageTexture);
        shaderMask.setTexture("Mask", 1, r.maskTarget.textureId);
        shaderMask.setUniform("imgW", (float) r.imageWidth);
        shaderMask.setUniform("imgH", (float) r.imageHeight);
        shaderMask.setUniform("transX", cutOutMin.x * maskScale);
        shaderMask.setUniform("transY", cutOutMin.y * maskScale);
        shaderMask.setUniform("useColor", r.imageTexture == -1 ? 1 : 0);
        shaderMask.setUniform("texColor", texColor.r, texColor.g, texColor.b);

        rt.render(new CutOutCallback(msh, shaderMask));
    }

    /**
     * Precondition: redoStack is non-empty, because getLast throws otherwise. Unlike undo, this
     * draws only the restored stroke on top of the current mask instead of replaying the whole
     * history.
     */
    private void redo() {
        ArrayList<Stamp> stamps = redoStack.getLast();
        // Events go out only when a list changes between empty and non-empty, and only when a
        // listener is set.
        if(undoStack.isEmpty() && listener != null)
            handler.sendEvent(0, 1, 0);

        undoStack.add(stamps);
        redoStack.removeLast();

        if(redoStack.isEmpty() && listener != null)
            handler.sendEvent(0, 0, 1);

        Renderer r = Renderer.instance;
        if(stamps.get(0).opacity == 1 || stamps.get(0).brushType == BrushType.SOFT)
            replayStroke(stamps);
        else {
            r.strokeTarget.render(new StrokeCallback(this, stamps));
            if(stamps.get(0).brushMode == BrushMode.DRAW)
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
            else GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

            modelMatrix.setIdentity();
            r.renderPass.mesh = r.screenQuad;
            r.renderPass.modelMatrix = modelMatrix;
            r.renderPass.projectionMatrix = projection;
            r.renderPass.textureId = r.strokeTarget.textureId;
            r.renderPass.onDraw();

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            r.strokeTarget.render(new ClearStrokeCallback());
        }
    }

    /**
     * Precondition: undoStack is non-empty. The stroke moves to redoStack, and the mask is rebuilt
     * from the remaining history.
     */
    private void undo() {
        ArrayList<Stamp> stamps = undoStack.getLast();

        if(redoStack.isEmpty() && listener != null)
            handler.sendEvent(0, 0, 0);

        redoStack.add(stamps);
        undoStack.removeLast();

        if(undoStack.isEmpty() && listener != null)
            handler.sendEvent(0, 1, 1);

        redrawHistory();
    }

    /**
     * For each stamp, swaps its recorded brush, mode and settings into the fields the uniform
     * setters read, draws it, then restores the caller's values. One BrushSettings object is
     * reused for every stamp, so the live brushSettings never changes; brushSize is not restored.
     */
    void replayStroke(List<Stamp> stamps) {
        BrushSettings settings = new BrushSettings();
        for(Stamp stamp : stamps) {
            currentStamp = stamp;
            BrushMode bm = brushMode;
            BrushSettings bs = brushSettings;
            Brush cb = currentBrush;

            currentBrush = brushes.get(stamp.brushType);

            brushMode = stamp.brushMode;
            brushSettings = settings;
            brushSettings.size = stamp.size;
            brushSettings.opacity = stamp.opacity;
            brushSize = settings.size;

            // Soft stamps apply their mode through blending, because their uniforms do not carry
            // it.
            if(currentBrush.type == BrushType.SOFT) {
                if(brushMode == BrushMode.DRAW)
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                else GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
                setBrushUniforms(null);
            } else {
                setBrushUniforms();
            }

            stamp.mesh.bind(currentBrush.shader.getProgram());
            stamp.mesh.draw();
            brushMode = bm;
            brushSettings = bs;
            currentBrush = cb;

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Rebuilds modelMatrix for currentStamp. A point is translated and scaled to brushSize. A
     * circle segment is also rotated by minus its angle, shifted by half its width and stretched
     * to width by brushSize, so it extends from the stamp position. Other segment types get only
     * the translation.
     */
    private void applyStrokeTransform() {
        PointF position = currentStamp.position;
        LineType strokeType = currentStamp.lineType;
        BrushType brushType = currentStamp.brushType;
        modelMatrix.setIdentity();
        modelMatrix.translate(position.x, position.y, 0f);

        if(strokeType == LineType.POINT) {
            modelMatrix.scale(brushSize, brushSize, 1f);
        } else {
            if(brushType == BrushType.CIRCLE) {
                float width = currentStamp.width;
                modelMatrix.rotate(-currentStamp.angle,
                        0f,
                        0f,
                        1f);
                modelMatrix.translate(width / 2f, 0, 0);
                modelMatrix.scale(width, brushSize, 1f);
            }
        }
    }

    public void setBrushType(BrushType type) {
        currentBrush = brushes.get(type);
    }

    public void setBrushMode(BrushMode brushMode) {
        this.brushMode = brushMode;
    }

    /**
     * Does nothing unless strokeOpen is set. Only non-empty strokes are stored, which
     * redrawHistory, undo and redo rely on when they read the first stamp.
     */
    public void commitStroke() {
        if(!strokeOpen) return;
        strokeOpen = false;

        if(!currentStamps.isEmpty()) {
            if(undoStack.isEmpty() && listener != null)
                handler.sendEvent(0, 1, 0);

            // At five strokes the oldest is dropped; at this size flushStroke renders into
            // renderTarget between strokes.
            if(undoStack.size() < 5) {
                undoStack.add(currentStamps);
            } else {
                undoStack.removeFirst();
                undoStack.add(currentStamps);
            }

            // A fresh list, because undoStack now holds the old one.
            currentStamps = new ArrayList<>();

            // A new stroke drops the undone ones, so redo cannot replay them over it.
            if(!redoStack.isEmpty() && listener != null)
                handler.sendEvent(0, 0, 1);
            redoStack.clear();
        }
    }

    /**
     * Maintains the baseline in renderTarget, and runs only for updateMode NEW or a forced redraw.
     * With no history and no stroke in progress, or when forced, it copies the image target into
     * renderTarget, resizing renderTarget first if the image size changed.
     */
    public void flushStroke() {
        if(updateMode != UpdateMode.NEW && !forceRedraw) return;
        if(undoStack.size() == 0 && currentStamps.size() == 0 || forceRedraw) {
            Renderer r = Renderer.instance;
            if(renderTarget.width != r.imageTarget.width || renderTarget.height != r.imageTarget.height)
                renderTarget.resize(r.imageTarget.width, r.imageTarget.height);
            modelMatrix.setIdentity();
            r.renderPass.mesh = r.screenQuad;
            r.renderPass.modelMatrix = modelMatrix;
            r.renderPass.projectionMatrix = r.projection;
            r.renderPass.textureId = r.imageTarget.textureId;
            renderTarget.render(r.renderPass);
            // A forced copy stops here, so the full-history branch below is skipped on this call.
            if(forceRedraw) {
                copyPending = true;
                forceRedraw = false;
                return;
            }
        }

        // With a full history between strokes, it renders an OldestStrokeCallback into
        // renderTarget and clears strokeTarget; copyPending then makes redrawHistory start from
        // that texture.
        if(undoStack.size() == 5 && currentStamps.size() == 0) {
            Renderer r = Renderer.instance;
            projection = r.projection;
            renderTarget.render(new OldestStrokeCallback(this));
            r.strokeTarget.render(new ClearStrokeCallback());
            copyPending = true;
        }
    }

    public void clearHistory() {
        // Empties the inner lists as well as the stacks.
        for(ArrayList<Stamp> l : undoStack) l.clear();
        undoStack.clear();

        for(ArrayList<Stamp> l : redoStack) l.clear();
        redoStack.clear();
    }

    public boolean isRedoEmpty() {
        return redoStack.isEmpty();
    }

    public boolean isUndoEmpty() {
        return undoStack.isEmpty();
    }
}

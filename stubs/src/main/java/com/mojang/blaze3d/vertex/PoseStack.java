// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }
        public Matrix3f m_252943_() { return normal; }
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void m_85849_() {
        if (poses.size() > 1) poses.removeLast();
    }

    public Pose m_85850_() { return poses.getLast(); }
    public void m_166856_() { }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    /**
     * Empty in this stub, like scale and rotation below, so the top pose matrix stays unchanged;
     * in Minecraft each of these multiplies the top pose.
     */
    public void m_252880_(float x, float y, float z) { }
    public void m_85841_(float x, float y, float z) { }
    public void m_252781_(Quaternionf rotation) { }

    // Mapped-name forms one of the project's files (BasePanel) uses.
    public void pushPose() { m_85836_(); }
    public void popPose() { m_85849_(); }
    public void translate(float x, float y, float z) { m_252880_(x, y, z); }
    public void scale(float x, float y, float z) { m_85841_(x, y, z); }
}

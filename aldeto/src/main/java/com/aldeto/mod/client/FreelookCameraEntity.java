package com.aldeto.mod.client;

/**
 * Stores the freelook camera rotation separately from the entity's own rotation.
 */
public interface FreelookCameraEntity {

    /**
     * Freelook camera's pitch
     *
     * @return Freelook camera's pitch
     */
    float freelook$getCameraPitch();

    /**
     * Set new camera's pitch
     *
     * @param pitch New camera's pitch
     */
    void freelook$setCameraPitch(float pitch);

    /**
     * Freelook camera's yaw
     *
     * @return Freelook camera's yaw
     */
    float freelook$getCameraYaw();

    /**
     * Set new camera's yaw
     *
     * @param yaw New camera's yaw
     */
    void freelook$setCameraYaw(float yaw);
}

// Stand-in for Forge's net.minecraftforge.fluids.FluidType: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fluids;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundAction;

public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public int getDensity() {
        return properties.density;
    }

    public int getViscosity() {
        return properties.viscosity;
    }

    public int getTemperature() {
        return properties.temperature;
    }

    public SoundEvent getSound(SoundAction action) {
        return properties.sounds.get(action);
    }

    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
    }

    /**
     * Only density, viscosity, temperature and sounds are kept here; Forge's Properties has
     * further settings, such as light level.
     */
    public static final class Properties {
        private int density = 1000;
        private int viscosity = 1000;
        private int temperature = 300;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }
    }
}

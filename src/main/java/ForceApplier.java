/**
 * Adds a fixed acceleration to the velocity of each alive particle per apply, unscaled by the
 * system time step.
 */
class ForceApplier extends ParticleOperation {

  float accelX;
  float accelY;
  float accelZ;

  ForceApplier(float accelX, float accelY, float accelZ) {
    this.accelX = accelX;
    this.accelY = accelY;
    this.accelZ = accelZ;
  }

  public void apply(ParticleSystem ps) {
    Particle[] particles = ps.particles;
    Particle particle;
    // Only indices below aliveCount hold live particles.
    for (int i = 0; i < ps.aliveCount; ++i) {
      particle = particles[i];
      particle.velX += accelX;
      particle.velY += accelY;
      particle.velZ += accelZ;
    }
  }
}

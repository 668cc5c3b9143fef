/**
 * Removes particles by speed, comparing squared speed with a squared limit to avoid a square root.
 */
class ParticleSpeedKiller extends ParticleOperation {

  float speedLimitSq;
  boolean invert;

  ParticleSpeedKiller(float speedLimit, boolean invert) {
    // A limit of 3 is stored as 9.
    this.speedLimitSq = speedLimit * speedLimit;
    this.invert = invert;
  }

  public void apply(ParticleSystem ps) {
    Particle[] particles = ps.particles;
    for (int i = ps.aliveCount - 1; i >= 0; --i) {
      Particle particle = particles[i];
      // Invert false removes particles at or above the limit; invert true removes slower ones.
      if (
          ( (particle.velX * particle.velX + particle.velY * particle.velY +
             particle.velZ * particle.velZ) < speedLimitSq) == invert) {
        ps.removeParticle(i);
      }
    }
  }
}

/**
 * Removes particles younger than the threshold when killIfBelow is true, otherwise those at or
 * above it.
 */
class ParticleAgeKiller extends ParticleOperation {

  float ageThreshold;
  boolean killIfBelow;

  ParticleAgeKiller(float ageThreshold, boolean killIfBelow) {
    this.ageThreshold = ageThreshold;
    this.killIfBelow = killIfBelow;
  }

  public void apply(ParticleSystem ps) {
    Particle[] particles = ps.particles;
    // Walks backward because removeParticle swaps the last alive particle into slot i.
    for (int i = ps.aliveCount - 1; i >= 0; --i) {
      if ( (particles[i].age < ageThreshold) == killIfBelow) {
        ps.removeParticle(i);
      }
    }
  }
}

/*
 * This struct represents a single particle.  Each particle can have
 * a unique set of properties.
 */
class Particle
{
  float age;
  float lifetime;
  float colorB;
  float colorG;
  float posX;
  float posY;
  float posZ;
  float prevPosX;
  float prevPosY;
  float prevPosZ;
  float colorR;
  float mass;
  float velX;
  float velY;
  float velZ;
  float prevVelX;
  float prevVelY;
  float prevVelZ;
  float screenX;
  float screenY;
  float screenDepth;
}

class ShapeSampler implements ShapeKind
{
	// Shape parameters
	int kind;
	float originX,originY,originZ;	// Also minimum corner of boxes; also center of shells and gaussians
	float dirX,dirY,dirZ;	// Line, disk and cylinder axis; triangle or plane normal; maximum corner of boxes
	float upperBound;	// Triangle or plane: -dot(normal, origin); also outer radius of shells, cylinders, disks; also gaussian's sigma
	float lowerBound;	// Inner radius of shells, cylinders and disks; also gaussian's normalization constant
	float upperBoundSq;	// Squared outer radius
	float lowerBoundSq;	// Squared inner radius of shells; inverse squared axis length of disks and cylinders; gaussian's exponent coefficient
	
	// Precalculated vectors
	float edgeAX,edgeAY,edgeAZ;	// First edge vector; also first radial axis of disks and cylinders
	float edgeBX,edgeBY,edgeBZ;	// Second edge vector; also second radial axis of disks and cylinders

	public ShapeSampler(int kind, float x0,float y0,float z0, float x1,float y1,float z1, float x2,float y2,float z2) {
		float len;
		this.kind=kind;
  		switch(this.kind) {
  		case POINT:
			originX=x0;originY=y0;originZ=z0;
			break;
  		case LINE:
			originX=x0;originY=y0;originZ=z0;
			dirX=x1-x0;dirY=y1-y0;dirZ=z1-z0;
			break;
  		case TRIANGLE:
			originX=x0;originY=y0;originZ=z0;
			edgeAX=x1-x0;edgeAY=y1-y0;edgeAZ=z1-z0;
			edgeBX=x2-x0;edgeBY=y2-y0;edgeBZ=z2-z0;
			dirX=edgeAY*edgeBZ-edgeAZ*edgeBY;	// Normal is cross(edgeA, edgeB)
			dirY=edgeAZ*edgeBX-edgeAX*edgeBZ;
			dirZ=edgeAX*edgeBY-edgeAY*edgeBX;
			len=1.0f/(float)Math.sqrt(dirX*dirX+dirY*dirY+dirZ*dirZ);
			dirX*=len;dirY*=len;dirZ*=len;
			upperBound=-(originX*dirX+originY*dirY+originZ*dirZ);	// Plane offset
			break;
		case PLANE:
			originX=x0;originY=y0;originZ=z0;
			edgeAX=x1;edgeAY=y1;edgeAZ=z1;
			edgeBX=x2;edgeBY=y2;edgeBZ=z2;
			dirX=edgeAY*edgeBZ-edgeAZ*edgeBY;	// Normal is cross(edgeA, edgeB)
			dirY=edgeAZ*edgeBX-edgeAX*edgeBZ;
			dirZ=edgeAX*edgeBY-edgeAY*edgeBX;
			len=1.0f/(float)Math.sqrt(dirX*dirX+dirY*dirY+dirZ*dirZ);
			dirX*=len;dirY*=len;dirZ*=len;
			upperBound=-(originX*dirX+originY*dirY+originZ*dirZ);	// Plane offset
			break;
		case BOX:
			if (x0<x1) {originX=x0;dirX=x1;} else {originX=x1;dirX=x0;}
			if (y0<y1) {originY=y0;dirY=y1;} else {originY=y1;dirY=y0;}
			if (z0<z1) {originZ=z0;dirZ=z1;} else {originZ=z1;dirZ=z0;}
			break;
		case SHELL:
  			originX=x0;originY=y0;originZ=z0;
  			if (x1>y1) {
  				upperBound=x1;
  				lowerBound=y1;
  			} else {
  				upperBound=y1;
  				lowerBound=x1;
  			}
  			upperBoundSq=upperBound*upperBound;
  			lowerBoundSq=lowerBound*lowerBound;
  			break;
  		case DISK:
  		case CYLINDER:
			originX=x0;originY=y0;originZ=z0;
			dirX=x1-x0;dirY=y1-y0;dirZ=z1-z0;
			
			if (x2>y2) {
				upperBound=x2;
				lowerBound=y2;
			} else {
				upperBound=y2;
				lowerBound=x2;
			}
			upperBoundSq=upperBound*upperBound;
			// Calculate the base vectors
	        float dirXSq=dirX,dirYSq=dirY,dirZSq=dirZ;
	        float len0Sq=dirXSq*dirXSq+dirYSq*dirYSq+dirZSq*dirZSq;
	        float len0=1.0f/(float)Math.sqrt((double)(dirXSq*dirXSq+dirYSq*dirYSq+dirZSq*dirZSq));
	        dirXSq=dirX*len0;dirYSq=dirY*len0;dirZSq=dirZ*len0;	// Normalized axis
	        float x=1,y=0,z=0;
	        // Use the Y axis as helper when the X axis is parallel to the shape's axis
	        float dot=Math.abs(x*dirXSq+y*dirYSq+z*dirZSq);
	        if (1-dot<1e-5f) {
	            x=0;y=1;z=0;
	        }
	        
	        dot=x*dirXSq+y*dirYSq+z*dirZSq;
	        edgeAX=x-dirXSq*dot;edgeAY=y-dirYSq*dot;edgeAZ=z-dirZSq*dot;
	        len=1.0f/(float)Math.sqrt(edgeAX*edgeAX+edgeAY*edgeAY+edgeAZ*edgeAZ);
	        edgeAX*=len;edgeAY*=len;edgeAZ*=len;
	        edgeBX=dirYSq*edgeAZ-dirZSq*edgeAY;
	        edgeBY=dirZSq*edgeAX-dirXSq*edgeAZ;
	        edgeBZ=dirXSq*edgeAY-dirYSq*edgeAX;
  			
  			if (len0Sq!=0)lowerBoundSq=1/len0Sq;else lowerBoundSq=0;	// Used to project points onto the axis
			break;
		case GAUSSIAN:
  			originX=x0;originY=y0;originZ=z0;
  			upperBound=x1; // Sigma
  			upperBoundSq=upperBound*upperBound;
  			lowerBoundSq=-0.5f/upperBoundSq;
  			lowerBound=1/(float)Math.sqrt(2.f*(float)Math.PI*upperBoundSq);
			break;
  		}
	}
	
	public void sample(float[] sample) {
		switch(kind) {
  		case POINT:
			sample[0]=originX;sample[1]=originY;sample[2]=originZ;
			break;
  			
  		case LINE:{
  			float distance=(float) Math.random();
  			sample[0]=originX+dirX*distance;
  			sample[1]=originY+dirY*distance;
  			sample[2]=originZ+dirZ*distance;
  			}break;
  			
  		case DISK:
  		case CYLINDER:{
  			float distance=(float) Math.random();
  			float angle=(float) Math.random()*2*(float)Math.PI;
  			float radius=lowerBound+(float) Math.random()*(upperBound-lowerBound);
  			
  			float x=radius*(float)Math.cos(angle);
  			float y=radius*(float)Math.sin(angle);
  			
  			if (kind==CYLINDER) {
  				x*=distance;
  				y*=distance;
  			}
  			
  			sample[0]=originX+dirX*distance+edgeAX*x+edgeBX*y;
  			sample[1]=originY+dirY*distance+edgeAY*x+edgeBY*y;
  			sample[2]=originZ+dirZ*distance+edgeAZ*x+edgeBZ*y;
  			}break;

  		case TRIANGLE:{
  			// Simple method, no rejection
  			float u=(float) Math.random();
  			float v=(float) Math.random();
  			
  			if (u+v<1) {
  	  			sample[0]=originX+edgeAX*u+edgeBX*v;
  	  			sample[1]=originY+edgeAY*u+edgeBY*v;
  	  			sample[2]=originZ+edgeAZ*u+edgeBZ*v;
  			} else {  			
  	  			sample[0]=originX+edgeAX*(1-u)+edgeBX*(1-v);
  	  			sample[1]=originY+edgeAY*(1-u)+edgeBY*(1-v);
  	  			sample[2]=originZ+edgeAZ*(1-u)+edgeBZ*(1-v);
	  		}
  			}break;
  			
  		case PLANE:{
  			// Simple method, no rejection
  			float u=(float) Math.random();
  			float v=(float) Math.random();
  			
  			sample[0]=originX+edgeAX*u+edgeBX*v;
  			sample[1]=originY+edgeAY*u+edgeBY*v;
  			sample[2]=originZ+edgeAZ*u+edgeBZ*v;
	  		}break;

  		case BOX:
			sample[0]=originX+((float) Math.random())*(dirX-originX);
			sample[1]=originY+((float) Math.random())*(dirY-originY);
			sample[2]=originZ+((float) Math.random())*(dirZ-originZ);
			break;
			
  		case SHELL:{
  			// Generate a random direction
  			float x=(float) Math.random()-.5f,y=(float) Math.random()-.5f,z=(float) Math.random()-.5f;
  			float l=1/(float) Math.sqrt(x*x+y*y+z*z);
  			x*=l;y*=l;z*=l;
  			if (upperBound==lowerBound) {	// Fixed radius
  				sample[0]=originX+x*upperBound;
  				sample[1]=originY+y*upperBound;
  				sample[2]=originZ+z*upperBound;
  			}else {
  				float r=lowerBound+(float) Math.random()*(upperBound-lowerBound);
  				sample[0]=originX+x*r;
  				sample[1]=originY+y*r;
  				sample[2]=originZ+z*r;
  			}
  			}break;
  			
  		case GAUSSIAN:
  			float x=originX+sampleGaussian(upperBound);
  			float y=originY+sampleGaussian(upperBound);
  			float z=originZ+sampleGaussian(upperBound);
  			sample[0]=x;
  			sample[1]=y;
  			sample[2]=z;
  			break;
  		default:
  			sample[0]=0;sample[1]=0;sample[2]=0;
		}
	}
	
	private float sampleGaussian(float sigma) {
		// Rejection sampling of a normal distribution from an exponential proposal,
		// with a random sign
		float lambda;
		while (true) {
			lambda=-(float)Math.log(Math.random());
			if (Math.random()<=Math.exp(-(lambda-1)*(lambda-1)/2))
				break;
		}
		
		if (Math.random()>.5)
			return lambda*sigma/.7975f;
		return -lambda*sigma/.7975f;
	}
	
	public boolean contains(float x,float y,float z) {
		switch(kind){
		case POINT:
			return false;
		case LINE:
			return false;
		case TRIANGLE:
			return false;
		case PLANE:
			return (x*dirX+y*dirY+z*dirZ)>=-upperBound;
		case BOX:
			if (x<originX || x>dirX || y<originY || y>dirY || z<originZ || z>dirZ)
				return false;
			return true;
		case SHELL:{
			float dx,dy,dz;
			dx=x-originX;dy=y-originY;dz=z-originZ;
			float distanceSq=dx*dx+dy*dy+dz*dz;
			return (distanceSq<=upperBoundSq && distanceSq>=lowerBoundSq);
			}
		case DISK:	
		case CYLINDER:{
			float dx=x-originX,dy=y-originY,dz=z-originZ;
			float h=(dx*dirX+dy*dirY+dz*dirZ)*lowerBoundSq;
			
			if (h<0 || h>1)
				return false;
			
			dx-=dirX*h;dy-=dirY*h;dz-=dirZ*h;
			float distanceSq=dx*dx+dy*dy+dz*dz;

			if (kind==CYLINDER)
				return (distanceSq<=(h*h*upperBound*upperBound) && distanceSq>=(h*h*lowerBound*lowerBound));
			
			return (distanceSq<=upperBoundSq && distanceSq>=lowerBound*lowerBound);
		}case GAUSSIAN:{
			float dx=x-originX,dy=y-originY,dz=z-originZ;
			float val=lowerBound*(float) Math.exp((dx*dx+dy*dy+dz*dz)*lowerBoundSq);
			return Math.random()<val;
			}
		}
		return false;
	}
}

/*
 * A Processing sketch that relays between web backend scripts and either a serial-connected device
 * or, when IS_ARDUINO is false, an on-screen panel of simulated components. In device mode, setup
 * lists the serial ports and draw stays idle until keyReleased opens the chosen one; in simulation
 * mode, setup builds the components and draw starts at once. Every BIG_TIME frames draw fetches
 * '#'-separated orders and either forwards each to the port or applies it to the component named
 * by its first character. Less often it reads a '~'-framed status string and posts it only when it
 * changed, and calls a periodic backend script. Mouse clicks and drags change component values.
 */
import processing.core.PApplet;
import processing.core.PVector;
import processing.serial.Serial;

public class convertor extends PApplet{
	
	/**
	 * Picks device mode (true) or simulation (false); setup, draw, the mouse handlers and
	 * keyReleased all branch on it.
	 */
	boolean IS_ARDUINO = true;
	
	int houseId = 5196300;
	String housePassword = "HOUSE_PASSWORD";
	String userId = "5196300";
	
	/**
	 * Appended to every backend request; field initializers run in order, so it holds the three
	 * values above as they were at construction and does not follow later changes to them.
	 */
	String ID_N_PASS = "userId="+userId+"&houseId="+houseId+"&housePassword="+housePassword;
	
    Serial myPort;
    
    /**
     * Gates all of draw's work; in device mode it stays false until keyReleased picks a valid
     * port.
     */
    boolean startArduino;
    
    /**
     * The first character of each order names its target and the rest is its number; GET_DATA
     * instead asks the device to report.
     */
    final char GET_DATA = '?';
    final char BED_ROOM_LIGHT_ID = '0';
    final char KITCHEN_LIGHT_ID = '1';
    final char SALON_LIGHT_ID = '2';
    final char BED_ROOM_AIR_C_ID = '3';
    final char SALON_AIR_C_ID = '4';
    final char BED_ROOM_TEMP_ID = '5';
    final char SALON_TEMP_ID = '6';
    final char BED_ROOM_PRESENCE_ID = '7';
    final char SALON_PRESENCE_ID = '8';
    final char AUTO_MODE_ID = 'a';
    final char TO_TEMP_ID = 't';
    final char AC_SWITCH_ID = 's';
    
    /**
     * Frames per tick: draw does its work on every third frame.
     */
    int BIG_TIME = 3;
    int itsTime = BIG_TIME;
    
    int TEXT_SIZE = 32;
    int TEXT_START_X = 100;
    int TEXT_START_Y = 100;
    int TEXT_NEW_LINE = 35;
    
    String PHP_URL = "http://localhost:802/solar/php/";
    
    /**
     * The status read runs every READ_LOOP+1 ticks, here 10 ticks or 30 frames.
     */
    int READ_LOOP = 9;
    int readLoopCounter = 0;
    
    /**
     * The periodic call runs every PARIODIC_LOOP+1 ticks, here 201 ticks.
     */
    int PARIODIC_LOOP = 200;
    int pariodicLoopCounter = 0;
    
    /**
     * Last status posted; it starts empty, so an empty framed status is never posted.
     */
    String lastBuffer = "";
    
    
    int rectX,rectY;      // Position of square button
    int circleX,circleY;  // Position of circle button
    int rectSize = 40;     // Diameter of rect
    int circleSize = 40;   // Diameter of circle
    int rectColor;
    int circleColor;
    int baseColor;
    int rectHighlight;
    int circleHighlight;
    int currentColor;
    boolean rectOver = false;
    boolean circleOver = false;
    
    /**
     * Simulated production reported in the status string; it cycles through 40..99.
     */
    int prodCounter = 40;
    int PROD_MAX = 100;
    
    
    String logText = "";
    
    /**
     * All components exist only in simulation mode and stay null in device mode, which is why each
     * use is guarded by !IS_ARDUINO.
     */
    Component bedRoomLight;
    Component kitchenLight;
    Component salonLight;
    Component bedRoomAc;
    Component salonAc;
    
    
    Component bedRoomTemp;
    Component salonTemp;
    Component bedRoomPres;
    Component salonPres;
    
    Component autoMode;
    Component toTemp;
    Component acSwitch;
    
    Component prod;
    Component lightWatt;
    Component acWatt;
    Component applianceWatt;
    
    public void setup() {
    	size(640, 360);
    	
    	if(IS_ARDUINO){
	    	textSize(TEXT_SIZE);
	        fill(0, 0, 0);
	        t("Port List:",0);
	            
	    	// The index printed beside each port is the one keyReleased uses with Serial.list().
	    	String[] ports = Serial.list();
	        for(int i = 0 ; i < ports.length ; i++){
	        	t(i+": "+ports[i],i+1);
	        }
	        startArduino = false;
    	}
    	else{
    		startArduino = true;
    		
    		bedRoomLight = new Component(BED_ROOM_LIGHT_ID,new PVector(100,100),Component.SWITCH_KIND,"bed room light");
    		kitchenLight = new Component(KITCHEN_LIGHT_ID,new PVector(400,100),Component.SWITCH_KIND,"kitchen light");
    		salonLight = new Component(SALON_LIGHT_ID,new PVector(300,100),Component.SWITCH_KIND,"salon light");
    		bedRoomAc = new Component(BED_ROOM_AIR_C_ID,new PVector(100,250),Component.SWITCH_KIND,"bed room air cond");
    		salonAc = new Component(SALON_AIR_C_ID,new PVector(300,250),Component.SWITCH_KIND,"salon air cond");
    		
    		bedRoomPres = new Component(BED_ROOM_PRESENCE_ID,new PVector(100,150),Component.SENSOR_KIND,"bed room pres");
    		salonPres = new Component(SALON_PRESENCE_ID,new PVector(300,150),Component.SENSOR_KIND,"salon pres");
    		bedRoomTemp = new Component(BED_ROOM_TEMP_ID,new PVector(100,200),Component.SENSOR_KIND,"bed room temp");
    		salonTemp = new Component(SALON_TEMP_ID,new PVector(300,200),Component.SENSOR_KIND,"salon temp");
    	
    		autoMode = new Component(AUTO_MODE_ID,new PVector(400,300),Component.SWITCH_KIND,"auto mode");
    		toTemp = new Component(TO_TEMP_ID,new PVector(200,300),Component.DIMMER_KIND,"to temp");
    		acSwitch = new Component(AC_SWITCH_ID,new PVector(300,300),Component.SWITCH_KIND,"ac switch");
    		
    		// None of the ids 'p' and 'w' appears in draw's order switch, and prod is left out of
    		// the mouse handlers, so prod keeps its value of 0 and the status string reports
    		// prodCounter in its place.
    		prod = new Component('p',new PVector(450,300),Component.SENSOR_KIND,"prod");
    		lightWatt = new Component('w',new PVector(500,300),Component.SENSOR_KIND,"watt");
    		acWatt = new Component('w',new PVector(500,300),Component.SENSOR_KIND,"watt");
    		applianceWatt = new Component('w',new PVector(500,300),Component.SENSOR_KIND,"watt");
    	}
        
        // The first tick comes BIG_TIME frames after setup, leaving the port list on screen until
        // then.
        itsTime = BIG_TIME;
    }

    public void draw() {
      // Work runs only once every BIG_TIME frames. The background is cleared only when a tick
      // draws the screen anew, so the port list stays until then.
      itsTime--;
      
      if(itsTime == 0){
	      itsTime = BIG_TIME;
	      
	      if(startArduino){
	    	  background(150,150,150);
	    	  
	    	  if(!IS_ARDUINO){
			      bedRoomLight.draw();
			      kitchenLight.draw();
			      salonLight.draw();
			      
			      bedRoomAc.draw();
			      salonAc.draw();
			      
			      bedRoomPres.draw();
			      salonPres.draw();
			      
			      bedRoomTemp.draw();
			      salonTemp.draw();
			      
			      autoMode.draw();
			      toTemp.draw();
			      acSwitch.draw();
			      
			      lightWatt.draw();
			      acWatt.draw();
			      applianceWatt.draw();
			      
			      prod.draw();
	    	  }
	    	  
	    	  // Processing's loadStrings returns null when the request fails, which the check
	    	  // below handles; only the first line of the response is used.
	    	  String[] orders = loadStrings(PHP_URL+"getOrders.php?"+ID_N_PASS);
	    	  
	    	  if(orders != null && orders.length > 0){
	    		  println(orders[0]);
	    		  
	    		  // For example "01#21" yields "01" and "21"; in simulation "01" sets bedRoomLight
	    		  // to 1.
	    		  String[] ordersVector = split(orders[0], "#");
	    		  
	    		  for(String o : ordersVector){
	    			  println("o: "+o+"~");
	    			  
	    			  if(IS_ARDUINO){
	    				  // In device mode each order goes out unchanged, ended by '~'.
	    				  myPort.write(o+"~");
	    			  }
	    			  else{
		    			  // The text after the id must be an integer; an order of one character
		    			  // parses "" and an empty order fails at charAt, both throwing.
		    			  int data = Integer.parseInt(o.substring(1, o.length()));
		    			  println(data);
		    			  // An unknown first character falls through to default and is ignored.
		    			  switch (o.charAt(0)) {
		    			  case BED_ROOM_LIGHT_ID:
		    				  bedRoomLight.value = data;
		    				  break;
		    			  case KITCHEN_LIGHT_ID:
		    				  kitchenLight.value = data;
		    			  	  break;
		    			  case SALON_LIGHT_ID:
		    				  salonLight.value = data;
		    				  break;
		    			  case BED_ROOM_AIR_C_ID:
		    				  bedRoomAc.value = data;
		    			  	  break;
		    			  case SALON_AIR_C_ID:
		    				  salonAc.value = data;
		    				  break;
		    			  case BED_ROOM_TEMP_ID:
		    				  bedRoomTemp.value = data;
		    			  	  break;
		    			  case SALON_TEMP_ID:
		    				  salonTemp.value = data;
		    				  break;
		    			  case BED_ROOM_PRESENCE_ID:
		    				  bedRoomPres.value = data;
		    				  break;
		    			  case SALON_PRESENCE_ID:
		    				  salonPres.value = data;
		    			  	  break;
		    			  case AUTO_MODE_ID:
		    				  autoMode.value = data;
		    				  break;
		    			  case TO_TEMP_ID:
		    				  toTemp.value = data;
		    				  break;
		    			  case AC_SWITCH_ID:
		    				  acSwitch.value = data;
		    				  break;
		    			  default:
		    				  break;
		    			  }
	    			  }
	    		  }
	    	  }
	    	  
	    	  // Post-decrement: the counter starts at 0, so the first tick reads, then it counts 9
	    	  // down to 0 and reads again on the tick after it reaches 0.
	    	  if(readLoopCounter--<=0){
	    		  readLoopCounter = READ_LOOP;
	    		  
	    		  String result = "";
	    		  
	    		  if(IS_ARDUINO){
		    		  // GET_DATA asks the device for its values. Only bytes already available right
		    		  // after the write are collected.
		    		  myPort.write(GET_DATA+"~");
			    		  
	    			 while(myPort.available() > 0){
			    		  result += myPort.readString();
	    			 }
	    		  }
	    		  else{
	    			  // Builds the same frame the device sends: 18 fields joined by '_' with a
	    			  // trailing '_', inside '~' marks; two slots are fixed at 35.
	    			  result = "~"+
			    			  bedRoomLight.value+"_"+
							  kitchenLight.value+"_"+
							  salonLight.value+"_"+
							  bedRoomAc.value+"_"+
							  salonAc.value+"_"+
							  bedRoomTemp.value+"_"+
							  salonTemp.value+"_"+
							  bedRoomPres.value+"_"+
							  salonPres.value+"_"+
							  "35_"+
							  "35_"+
							  autoMode.value+"_"+
							  toTemp.value+"_"+
							  lightWatt.value+"_"+
							  acWatt.value+"_"+
							  applianceWatt.value+"_"+
							  prodCounter+"_"+
							  acSwitch.value+"_~";
	    		  }
	    		  
	    		  // Accepts only text that begins with '~' and has a second '~'; for "~1_0_~" the
	    		  // payload is "1_0_", and anything else is dropped.
	    		  if(result != null
	    		  && result.indexOf("~") == 0
	    		  && result.indexOf("~", 1) != -1){
	    			  String updatedString = result.substring(1, result.indexOf("~", 1));
	    			  // Posting only on change keeps unchanged readings from reaching the backend
	    			  // every read.
	    			  if(!lastBuffer.equals(updatedString)){
		    			  println("#"+updatedString+"#");
		    			  
		    			  // The payload goes into the query as it is and the response is ignored.
		    			  loadStrings(PHP_URL+"updateValues.php?val="+updatedString+"&"+ID_N_PASS);
		    			  
		    			  lastBuffer = updatedString;
	    			  }
	    		  }
	    	  }
	    	  
	    	  if(pariodicLoopCounter--<=0){
	    		  println("pariodic handle");
	    		  pariodicLoopCounter = PARIODIC_LOOP;
	    		  
	    		  loadStrings(PHP_URL+"pariodicHandle.php?"+ID_N_PASS);
	    		  
	    		  // prodCounter runs 40, 41, ..., 99; on reaching PROD_MAX (100) it goes back to
	    		  // 40.
	    		  prodCounter++;
	    		  if(prodCounter>=PROD_MAX){
	    			  prodCounter = 40;
	    		  }
	    	  }
	      }
	      
	      
      }
    }
    
    /**
     * In simulation a click toggles any switch under the mouse and grabs or releases each sensor
     * or dimmer handle.
     */
    public void mousePressed() {
    	if(!IS_ARDUINO){
    		PVector mousePos = new PVector(mouseX,mouseY);
    		
    		bedRoomLight.click(mousePos);
    		kitchenLight.click(mousePos);
    		salonLight.click(mousePos);
    		bedRoomAc.click(mousePos);
    		salonAc.click(mousePos);
    		bedRoomPres.click(mousePos);
    		salonPres.click(mousePos);
    		bedRoomTemp.click(mousePos);
    		salonTemp.click(mousePos);
    		autoMode.click(mousePos);
    		toTemp.click(mousePos);
    		acSwitch.click(mousePos);
    		lightWatt.click(mousePos);
    		acWatt.click(mousePos);
    		applianceWatt.click(mousePos);
    	}
    }
    
    /**
     * Moves each handle grabbed by the last click to the mouse and recomputes that component's
     * value.
     */
    public void mouseDragged() {
    	if(!IS_ARDUINO){
    	    PVector mousePos = new PVector(mouseX,mouseY);
    	    
    	    bedRoomLight.update(mousePos);
    	    kitchenLight.update(mousePos);
    	    salonLight.update(mousePos);
    	    bedRoomAc.update(mousePos);
    	    salonAc.update(mousePos);
    	    bedRoomPres.update(mousePos);
    	    salonPres.update(mousePos);
    	    bedRoomTemp.update(mousePos);
    	    salonTemp.update(mousePos);
    	    autoMode.update(mousePos);
    	    toTemp.update(mousePos);
    	    acSwitch.update(mousePos);
    	    lightWatt.update(mousePos);
    	    acWatt.update(mousePos);
    	    applianceWatt.update(mousePos);
    	}
    }
    
    public void keyReleased() {
    	// Only keys 0..2 choose a port, by their index in Serial.list(), when the list holds it.
    	// Any other key leaves the sketch waiting.
    	if(!startArduino){
    		// Stays -1 when no valid port is chosen, which keeps startArduino false.
    		int portIndex = -1;
    		
    		if(key == '0') portIndex = 0;
    		else if(key == '1') portIndex = 1;
    		else if(key == '2') portIndex = 2;
    		
    		// A key past the end of the port list chooses nothing either.
    		if(portIndex >= Serial.list().length) portIndex = -1;
    		
    		println(portIndex);
    		
    		// Opens the port at 9600 baud; startArduino flips only after a valid choice, so draw
    		// never writes to a null port.
    		if(IS_ARDUINO && portIndex != -1){
	    		println("start opening port");
		        myPort = new Serial(this, Serial.list()[portIndex], 9600);
		        println("port open");
    		}
	        if(portIndex != -1)
	        	startArduino = true;
    	}
    	
    }
    
    /**
     * Prints the text and draws it on the given row; row 2 lands at y = 100 + 2*35 = 170.
     */
    public void t(String text,int line){
    	println(text);
        fill(0, 0, 0);
        text(text,TEXT_START_X,TEXT_START_Y+(line*TEXT_NEW_LINE));
        
    }
    
    // angle at b between a and c, in radians, in the range 0..2*PI
    public float GetAngleABC(PVector a, PVector b, PVector c){
        float bc = b.dist(c);
        float ac = a.dist(c);
        float ab = b.dist(a);
        
        // Law of cosines at b, with sides |ab| and |bc| adjacent to b and |ac| opposite.
        float cosB = (ab*ab + bc*bc - ac*ac)/(2*bc*ab);
        // acos alone yields 0..PI; the side test below extends it to the full turn.
        float angleB = acos(cosB);
 
        // The slope of line ab and its height at c.x tell which side of that line c is on. When a
        // lies straight above b, as in calcCurrAngle, the float division gives infinity, so finalY
        // is -infinity for c left of b and the angle is reflected.
        float m = (b.y - a.y)/(b.x - a.x);
        float finalY = m*(c.x - a.x)+ a.y;
        
        // Example: with a above b, c right of b gives 90; c left of b gives 360 - 90 = 270.
        if(finalY < c.y && b.x >= a.x || finalY > c.y && b.x < a.x){
          angleB = radians(360) - angleB; 
        }
        return angleB;
    }
    
    /**
     * A round on-screen widget holding an int value. Switches toggle on click; sensors and dimmers
     * carry a draggable handle whose angle becomes the value.
     */
    class Component {
         
        static final int SWITCH_KIND = 3;
        static final int DIMMER_KIND = 2;
        static final int SENSOR_KIND = 0;
        static final int READ_ONLY_KIND = 9;
        /**
         * Scales both the drawn handle and its grab radius: 30 * 0.7 = 21 pixels.
         */
        float HANDLE_SIZE = 0.7f;
	    char id;
	    PVector pos;
	    int kind;
	    int value;
	    PVector handlePos;
	    boolean handleHold = false;
	    String name;
	    
	    int SIZE = 30;
	    
	    Component(char id, PVector pos, int kind, String name){
                this.id = id;
                this.pos = pos;
                this.kind = kind;
                this.value = 0;
                this.name = name;
                
                // Only sensors and dimmers get a handle, placed 60 pixels to the right; switches
                // keep handlePos null, so every handle use checks the kind first.
                if(kind == SENSOR_KIND || kind == DIMMER_KIND){
                  handlePos = new PVector(pos.x+SIZE*2,pos.y);
                }
	    }
	    
	    public void click(PVector mouse){
	    	if(kind == SWITCH_KIND){
	    		if(mouse.dist(pos)<SIZE){
	    			// A click within SIZE pixels of the centre flips 0 to 1 or 1 to 0.
	    			value = 1 - value;
	    		}
	    	}else if(kind == SENSOR_KIND || kind == DIMMER_KIND){
	    		// A click farther than 21 pixels from the handle also sets handleHold false,
	    		// releasing it.
	    		handleHold = (mouse.dist(handlePos)<SIZE*HANDLE_SIZE);
	    	}
	    }
	  
	    public void draw(){
	    	fill(200,200,250);
	    	// The id and name are drawn as the label above the circle.
	    	text(id+" "+name,pos.x,pos.y-SIZE/2);
	    	if(kind == SENSOR_KIND){
	      
	    		fill(0,0,0);
	    		ellipse(pos.x,pos.y,SIZE,SIZE);
	    		fill(200,200,250);
	    		text(value,pos.x,pos.y);
	    		  ellipse(handlePos.x,handlePos.y,SIZE*HANDLE_SIZE,SIZE*HANDLE_SIZE);
	    		  line(pos.x,pos.y,handlePos.x,handlePos.y);
	    	}else if(kind == DIMMER_KIND){
	    		fill(0,200,0);
	    		ellipse(pos.x,pos.y,SIZE,SIZE);
	    		fill(200,200,250);
	    		text(value,pos.x,pos.y);
	    		  ellipse(handlePos.x,handlePos.y,SIZE*HANDLE_SIZE,SIZE*HANDLE_SIZE);
	    		  line(pos.x,pos.y,handlePos.x,handlePos.y);
	    	}else if(kind == SWITCH_KIND){
	    		
	    		// Green marks value 1; any other value is red.
	    		if(value == 1){
	    			fill(0,200,0);
	    		}else{
	    			fill(200,0,0);
	    		}
	    		
	    		ellipse(pos.x,pos.y,SIZE,SIZE);
	    		fill(200,200,250);
	    		text(value,pos.x,pos.y);
	    	}
	    	
	    }
	    
	    public void update(PVector mouse){
	        if((kind == SENSOR_KIND || kind == DIMMER_KIND) && handleHold){
	          // The handle follows the mouse exactly, with no snapping or limits.
	          handlePos = mouse;
	          calcCurrAngle();
	        }
	    }
	    
	    public void calcCurrAngle(){
	        // Measures the handle's angle from straight up, clockwise on screen, truncated to
	        // whole degrees: a handle to the right gives 90, one to the left 270.
	        value = (int)degrees(GetAngleABC(new PVector(pos.x,pos.y-10),pos, handlePos));
	    }
  }
  
    /**
     * Starts the sketch by class name, with any command-line arguments appended.
     */
    static public void main(String[] args) {
      String[] appletArgs = new String[] { "convertor" };
      if (args != null) {
        PApplet.main(concat(appletArgs, args));
      } else {
        PApplet.main(appletArgs);
      }
  	}
    
    
}

/*
 * Listens on UDP port 7777 for comma-separated sensor readings, smooths them and prints one
 * activity label per accepted packet from a serialized Weka classifier. Each datagram's first line
 * supplies three acceleration and three gyroscope values, which feed running filters whose state
 * persists across packets in main's arrays. The filtered features are appended as one data row to
 * an ARFF header read from template.txt, parsed into Instances and evaluated against the model.
 * getPrediction maps row 0 of that evaluation's confusion matrix to a label name.
 */
package javaapplication20;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class JavaApplication20
{
    final static double cutoffF = 0.3;      // cutoff factor of gravity filter
    final static int smoothing = 10;        // filter smoothing

    public static void main(String args[]) throws SocketException, IOException, Exception
    {
        int i = 3;   

        DatagramSocket serverSocket = new DatagramSocket(7777);
        System.out.println("Loading database...");
        // The model file is read relative to the working directory before any packet is accepted,
        // so a missing file ends main with an exception.
        Classifier classifier = (Classifier) SerializationHelper.read("RandomForestModel.model");
        byte[] receiveData = new byte[1024];
        double acc[] = {0.0, 0.0, 0.0};
        double gyro[] = {0.0, 0.0, 0.0};
        double bodyAcc[] = new double[3];
        double gravity[] = new double[3];
        System.out.println("Waiting for signal...");


        // i is never changed, so this runs until the process is stopped
        while(i>0){

            // receive UDP datagram packets
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            serverSocket.receive(receivePacket);
            String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
            // Only the datagram's first line counts; fields 0–2 are acceleration and 12–14
            // gyroscope, so fewer than 15 fields drops the packet.
            String[] data = sentence.split("\n", -1)[0].split(",");
            if(data.length < 15){
                continue;
            }

            double accIn[] = new double[3];
            double gyroIn[] = new double[3];
            try{
                for(int j=0; j<3; j++){
                    accIn[j] = Double.parseDouble(data[j+0]);
                    gyroIn[j] = Double.parseDouble(data[j+12]);
                }
            }catch(NumberFormatException e){
                continue;
            }

            //makes filters
            for(int j=0; j<3; j++){
                // Exponential moving average with weight 1/smoothing: from 0 with input 5, acc
                // becomes 0.5.
                acc[j] += (accIn[j]-acc[j])/smoothing;       // filtered acceleration
                // Gravity keeps 0.3 of its old value and takes 0.7 of acc; from 0 with acc 0.5 it
                // becomes 0.35, leaving bodyAcc at 0.15.
                gravity[j] = cutoffF*gravity[j] + (1-cutoffF)*acc[j];
                bodyAcc[j] = acc[j] - gravity[j];
                gyro[j] += (gyroIn[j]-gyro[j])/smoothing;
            }

            // get template from template file
            String inTemp = generateTemplate();

            // add values from packet to template
            String model = inTemp + acc[0] + "," + acc[1] + "," + acc[2] + "," + bodyAcc[0] + "," + bodyAcc[1] + "," + bodyAcc[2] + "," + gravity[0] + "," + gravity[1] + "," + gravity[2] + "," + gyro[0] + "," + gyro[1] + "," + gyro[2] + ",1";

            //set model to create input arff (sample row of features)
            BufferedReader br0 = new BufferedReader(new StringReader(model));
            Instances inst = new Instances(br0);
            // The trailing ",1" fills the class column, so the last attribute is the class.
            inst.setClassIndex(inst.numAttributes()-1);

            //evaluate model
            Evaluation eval = new Evaluation(inst);
            eval.evaluateModel(classifier, inst, new Object[0]);
            // With one instance the matrix holds a single 1 at (actual, predicted); only row 0 is
            // read, so a label is found only when the actual class is index 0.
            double mat[][] = eval.confusionMatrix();
            System.out.println(getPrediction(mat[0]));

        }
    }

    /**
     * Returns the label for the first of the first five entries equal to 1; index 4 maps to
     * Transitioning, and a row with no 1 returns the fallback string.
     */
    private static String getPrediction(double mat[]){
        for(int j=0; j<5; j++)
            if(mat[j]==1)
                switch(j){
                    case 0:
                        return "Walking";
                    case 1:
                        return "Sitting";
                    case 2:
                        return "Standing";
                    case 3:
                        return "Lying";
                    default:
                        return "Transitioning";

                }
        return "WTF";
    }

    private static String generateTemplate() throws FileNotFoundException, IOException {
        String template = "";
        String line;
        BufferedReader br = new BufferedReader(new FileReader("template.txt")); 
        while ((line = br.readLine()) != null) {
            // readLine strips line endings, so each one is restored; the data row then starts on
            // its own line after the last template line.
            template += line + "\n";
        }
        br.close();
        return template;
    }

}
